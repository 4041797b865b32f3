/*
 * Maps DICOM value representation codes to the framework's simple types. Any code not in the
 * table, for example PN, falls back to STRING.
 */
package emds.epi.impl.adapter.dicom;

import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.VR;

public class DicomTypeMap {

	/**
	 * Filled once in the static block; the shown code only reads it after that.
	 */
	private static Map<String, SimpleType> typeMap = new HashMap<String, SimpleType>();
	static {
		typeMap.put("DA", SimpleTypes.DATE);
		typeMap.put("TM", SimpleTypes.TIME);
		typeMap.put("DT", SimpleTypes.DATETIME);
		typeMap.put("IS", SimpleTypes.INTEGER);
		typeMap.put("DS", SimpleTypes.DECIMAL);
		typeMap.put("SS", SimpleTypes.INT);
		typeMap.put("US", SimpleTypes.INT);
		typeMap.put("SL", SimpleTypes.LONG);
		typeMap.put("UL", SimpleTypes.INTEGER);
		typeMap.put("FL", SimpleTypes.FLOAT);
		typeMap.put("FD", SimpleTypes.DOUBLE);

		// Binary representations are all exposed as base64 binary.
		typeMap.put("OB", SimpleTypes.BASE64BINARY);
		typeMap.put("OW", SimpleTypes.BASE64BINARY);
		typeMap.put("OF", SimpleTypes.BASE64BINARY);
		typeMap.put("UN", SimpleTypes.BASE64BINARY);
	}

	public static SimpleType getSimpleType(final String vr) {
		final SimpleType type = typeMap.get(vr);
		if (type == null) {
			// Unknown or null codes end up here, because HashMap.get returns null for them.
			return SimpleTypes.STRING;
		}
		return type;
	}

	public static SimpleType getSimpleType(final VR valueRepr) {
		// Looks up by the VR's string form, so it matches only when that equals a key such as DA.
		return getSimpleType(valueRepr.toString());
	}

}
