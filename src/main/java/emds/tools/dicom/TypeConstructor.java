/*
 * Callbacks that receive a nested element structure. startElement opens a container with a
 * cardinality, addSimpleElement adds a leaf with its value representation, and endElement closes
 * the innermost open one.
 */
package emds.tools.dicom;

import emds.mapping.type.Cardinality;

public interface TypeConstructor {

	public abstract int getDepth();

	public abstract void startElement(final String keyword,
									  final String tag,
									  final String type,
									  final Cardinality cardinality,
									  String name, final String descr);
	
	public abstract void addSimpleElement( final String keyword,
									  final String tag,
									  final String type,
									  final String vr,
									  String name, final String descr);
	
	public abstract void endElement();

}
