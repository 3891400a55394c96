package oracle.dbtools.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;

/**
 * The XML services the program injects: JAXB reading and writing through its serializer, and the
 * JAXP parsers.
 */
class XMLProvidersTest {

    @XmlRootElement(name = "note")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Note {
        String text;
    }

    @TempDir
    Path folder;

    private final Services services = ApplicationContext.using(getClass().getClassLoader()).build();

    @AfterEach
    void close() throws Exception {
        services.close();
    }

    @Test
    void jaxbWritesNormalizedTextAndReadsItBack() throws Exception {
        JAXBContexts jaxb = services.acquire(JAXBContexts.class);
        Note note = new Note();
        note.text = "Cafe\u0301";
        StringWriter out = new StringWriter();
        jaxb.write(out, note, Note.class);
        String xml = out.toString();
        assertTrue(xml.startsWith("<?xml") && xml.contains("<note>\n <text>Caf\u00e9</text>\n</note>"), xml);
        assertEquals("Caf\u00e9", jaxb.read(new StringReader(xml), Note.class).text);
        XMLSerializerOptions compact = jaxb.xmlSerializers().options().indent(0).emitDecl(false).build();
        assertEquals("<note><text>Caf\u00e9</text></note>", jaxb.toString(compact, note, Note.class));
    }

    @Test
    void parsersDoNotResolveExternalEntities() throws Exception {
        Path secret = folder.resolve("secret.txt");
        Files.writeString(secret, "secret");
        String xml = "<!DOCTYPE note [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]><note><text>&e;</text></note>";
        JAXP jaxp = services.acquire(JAXP.class);
        assertFalse(jaxp.documentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement()
            .getTextContent().contains("secret"));
        assertThrows(JAXBException.class, () -> services.acquire(JAXBContexts.class).read(new StringReader(xml), Note.class));
        assertEquals("urn:x", jaxp.documentBuilder().parse(new InputSource(new StringReader("<a xmlns='urn:x'/>")))
            .getDocumentElement().getNamespaceURI());
    }
}
