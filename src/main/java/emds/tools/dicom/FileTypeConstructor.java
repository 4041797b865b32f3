/*
 * Builds a tree of element definitions from start, add and end calls, then prints it or writes it
 * as a DICOM message type. current is the complex element being filled. startElement pushes
 * current onto defs and makes a new child current, and endElement pops the parent and adds the
 * finished child to it, so a child joins its parent only when closed. hasTagOrder selects
 * tag-sorted ComplexElementDef2 nodes over name-merging ComplexElementDef nodes. writeTo and
 * writeMessageType cover the whole tree only once every startElement has been matched by
 * endElement.
 */
package emds.tools.dicom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageFormat;
import emds.mapping.type.Cardinality;
import emds.mapping.type.RootElementDef;
import emds.util.OrchestraFactoryLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Stack;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FileTypeConstructor implements TypeConstructor {
    private AbstractComplexElementDef current;
    private Stack<AbstractComplexElementDef> defs;
    private boolean isDebug;
    private boolean hasTagOrder;

    public FileTypeConstructor(boolean isDebug, boolean hasTagOrder,
                               String name, String tag, String descr) {
        this.isDebug = isDebug;
        this.hasTagOrder = hasTagOrder;
        // The root is always required, with colType "1" and no longname.
        if (hasTagOrder) {
            current = new ComplexElementDef2(name, tag, "1", Cardinality.REQUIRED, null ,descr);
        } else {
            current = new ComplexElementDef(name, tag, "1", Cardinality.REQUIRED,null, descr);
        }
        defs = new Stack();
    }

    private void log(String text) {
        if (!isDebug) {
            return;
        }
        // Indentation follows stack depth. startElement logs before its push and endElement after
        // its pop, so matching open and close lines share an indent.
        int depth = defs.size();
        for (int i = 0; i < depth; i++) {System.out.print("  ");}
        System.out.println(text);
    }

    public void startElement(String name, String tag, String colType, Cardinality card,
                             String longname, String descr) {
        AbstractComplexElementDef def = null;
        if (hasTagOrder) {
            def = new ComplexElementDef2(name, tag, colType, card, longname, descr);
        } else {
            def = new ComplexElementDef(name, tag, colType, card,longname, descr);
        }
        log("open "+name+' '+tag);
        defs.push(current);
        current = def;
    }

    public AbstractComplexElementDef getCurrentElement() {
        return current;
    }

    public int getDepth() {
        return defs.size();
    }

    /**
     * Simple elements attach immediately to the element currently open.
     */
    public void addSimpleElement(String name, String tag, String colType, String vr,
                                 String longname, String descr) {
        SimpleElementDef def = new SimpleElementDef(name, tag, colType, vr, longname, descr);
        current.add(def);
    }

    /**
     * An endElement without a matching start throws EmptyStackException. If the parent already
     * holds a child with the same name or tag, add merges and the finished child's subtree is
     * lost.
     */
    public void endElement() {
        AbstractComplexElementDef def = this.current;
        this.current = defs.pop();
        current.add(def);
        log("close "+def.getName());
    }

    public void writeTo(Writer out) throws IOException {
        current.writeTo(out, 0);
    }

    public void writeMessageType(OutputStream output) throws ConfigurationException, IOException,
            XMLStreamException {
        // The root is filled like any other node, then the children are appended beneath it.
        RootElementDef rootDef = new RootElementDef(null, false, false);
        rootDef.setDefaultFormat(MessageFormat.DICOM);
        current.initXMLElementDef(rootDef);
        current.addChildren(rootDef);
        XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
        // The stream writer is flushed but not closed, so the caller still owns the output stream.
        XMLStreamWriter streamWriter = factory.createXMLStreamWriter(output, "UTF-8");
        rootDef.writeXMLMessageDocument("UTF-8", streamWriter, false);
        streamWriter.flush();
    }

}
