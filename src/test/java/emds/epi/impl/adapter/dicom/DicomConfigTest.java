/*
 * Checks the DICOM adapter's configuration objects without starting a server. It covers the parser
 * config's external byte form, the messages of the channel and server-entry validators, and the
 * server entry's address text, AE title limit, property list and copying. It also covers the
 * inbound config's state copy and its list of references. Two fixed references, built directly
 * rather than through a scenario, serve as the type and server references throughout.
 */
package emds.epi.impl.adapter.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.validation.ValidationResult;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DicomConfigTest {
    private static final Reference<MessageType> TYPE = new Reference<>(MessageType.class, 7);
    private static final Reference<DicomServerEntry> SERVER = new Reference<>(DicomServerEntry.class, 8);

    @Test
    public void parserConfigIsWrittenAndReadWithAndWithoutTypeReference() throws Exception {
        DicomParserConfigSerialization serialization = new DicomParserConfigSerialization();
        DicomParserConfig withType = new DicomParserConfig();
        withType.setMsgTypeRef(TYPE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two configs are written one after the other into one stream, the first with a type
        // reference and the second without. The first byte must be the serialization VERSION.
        serialization.writeToExternal(withType, out);
        serialization.writeToExternal(new DicomParserConfig(), out);
        assertEquals(DicomParserConfigSerialization.VERSION, out.toByteArray()[0]);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        DicomParserConfig first = new DicomParserConfig();
        serialization.readFromExternal(first, in);
        DicomParserConfig second = new DicomParserConfig();
        second.setMsgTypeRef(TYPE);
        // The second config is preset with TYPE, but the record it reads was written without a
        // type, so reading sets its reference to null. The final read of -1 shows that the two
        // reads consumed exactly the bytes that were written.
        serialization.readFromExternal(second, in);
        assertEquals(TYPE, first.getMsgTypeRef());
        assertNull(second.getMsgTypeRef());
        assertEquals(-1, in.read());
    }

    @Test
    public void validatorsReportEachMissingSetting() {
        DicomInboundConfig channel = new DicomInboundConfig("S1", 1);
        // An empty worklist name counts as missing.
        channel.setWorklistName("");
        ValidationResult result = new ValidationResult();
        // The validator accepts a null scenario here. The four messages come in a fixed order:
        // name, server, worklist name and type.
        new DicomInboundValidator().validateChannel(null, channel, result);
        assertEquals(Arrays.asList("Channel name not specified", "no DICOM server address selected",
                "Worklist name not specified", "no Worklist type selected"), result.getMessages());
        channel.setName("wl");
        channel.setDicomServerRef(SERVER);
        channel.setWorklistName("list");
        channel.getSerializerConfig().setMsgTypeRef(TYPE);
        result = new ValidationResult();
        new DicomInboundValidator().validateChannel(null, channel, result);
        assertTrue(result.getMessages().isEmpty());

        // A fresh entry has no name and no AE title, and its default port fails the port check, so
        // three messages are expected; port 104 passes.
        DicomServerEntry entry = new DicomServerEntry("S1", 2);
        result = new ValidationResult();
        new DicomServerEntryValidator().validateEnvironmentEntry(entry, result);
        assertEquals(Arrays.asList("Name attribute not set", "Application Entity Title not set",
                "Port attribute not properly set"), result.getMessages());
        entry.setName("server");
        entry.setAeTitle("AE");
        entry.setPort(104);
        result = new ValidationResult();
        new DicomServerEntryValidator().validateEnvironmentEntry(entry, result);
        assertTrue(result.getMessages().isEmpty());
    }

    @Test
    public void serverEntryAddressPropertiesTitleAndCopy() throws Exception {
        DicomServerEntry entry = new DicomServerEntry("S1", 2);
        // With neither an AE title nor a port the address is null, and with only a port it is just
        // the port.
        assertNull(entry.getAddressInfo());
        entry.setPort(104);
        assertEquals("104", entry.getAddressInfo());
        // setAeTitle trims the value and keeps at most 16 characters, returning what it stored.
        // The 19-character trimmed title ABCDEFGHIJKLMNOPQRS becomes ABCDEFGHIJKLMNOP.
        assertEquals("ABCDEFGHIJKLMNOP", entry.setAeTitle("  ABCDEFGHIJKLMNOPQRS "));
        assertEquals("ABCDEFGHIJKLMNOP:104", entry.getAddressInfo());
        // A port of -1 drops the port part from the address.
        entry.setPort(-1);
        assertEquals("ABCDEFGHIJKLMNOP", entry.getAddressInfo());

        entry.setAeTitle("STORE");
        entry.setPort(11112);
        List<LandscapeEntryValue> props = new ArrayList<>();
        // The properties come out in order, AETitle first and then Port, with the port written as
        // text.
        entry.intAddProperties(props);
        assertEquals("AETitle", props.get(0).getName());
        assertEquals("STORE", props.get(0).getValue());
        assertEquals("Port", props.get(1).getName());
        assertEquals("11112", props.get(1).getValue());

        DicomServerEntry read = new DicomServerEntry("S1", 3);
        read.intSetProperties(Arrays.asList(new LandscapeEntryValue("AETitle", " RAW ", null, 0, false),
                new LandscapeEntryValue("Port", "4242", null, 1, false)), 0);
        // Setting from properties stores the AE title as given, without trimming.
        assertEquals(" RAW ", read.getAeTitle());
        assertEquals(4242, read.getPort());

        entry.setName("server");
        // copyState copies the name, AE title and port into the target.
        entry.copyState(read);
        assertEquals("server", read.getName());
        assertEquals("STORE:11112", read.getAddressInfo());
    }

    @Test
    public void inboundConfigCopiesItsStateAndListsItsReferences() throws Exception {
        DicomInboundConfig source = new DicomInboundConfig("S1", 1);
        source.setName("wl");
        source.setDicomServerRef(SERVER);
        source.getSerializerConfig().setMsgTypeRef(TYPE);
        source.setWorklistName("list");
        source.setSweepPeriod(new PeriodicallyTimer("sweep", 4, TimeUnit.HOUR, 6));
        source.setMaxItemAge(new Duration(2, TimeUnit.DAY));
        source.setDeleteAttribute("CREATEDAT");
        source.setDefaultFilterCallingAETitle(true);

        DicomInboundConfig target = new DicomInboundConfig("S1", 2);
        // The server reference is the same object in the copy, while the serializer config, the
        // transfer syntaxes and the sweep period are copied as new objects with equal content.
        source.copyState(new ProcessScenario("S1"), target);
        assertEquals("wl", target.getName());
        assertSame(SERVER, target.getDicomServerRef());
        assertEquals(TYPE, target.getSerializerConfig().getMsgTypeRef());
        assertNotSame(source.getSerializerConfig(), target.getSerializerConfig());
        assertEquals("list", target.getWorklistName());
        assertArrayEquals(source.getTransferSyntaxes(), target.getTransferSyntaxes());
        assertNotSame(source.getTransferSyntaxes(), target.getTransferSyntaxes());
        assertNotSame(source.getSweepPeriod(), target.getSweepPeriod());
        assertEquals(6, target.getSweepPeriod().getAmount());
        assertEquals(2, target.getMaxItemAge().getValue());
        assertEquals("CREATEDAT", target.getDeleteAttribute());
        assertTrue(target.isDefaultFilterCallingAETitle());

        // without a sweep period or an age on the source, the copy has no period and keeps its age
        DicomInboundConfig bare = new DicomInboundConfig("S1", 3);
        bare.copyState(null, target);
        assertNull(target.getSweepPeriod());
        assertEquals(2, target.getMaxItemAge().getValue());

        List<Reference<?>> refs = new ArrayList<>();
        source.getReferenceElements(null, refs);
        // References are listed with the server first and then the message type.
        assertEquals(Arrays.asList(SERVER, TYPE), refs);
    }
}
