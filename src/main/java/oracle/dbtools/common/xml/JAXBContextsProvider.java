/*
 * Reads and writes JAXB-bound objects as XML. Each read or write builds a new JAXBContext from the
 * root type plus any additional types and attaches a JAXBErrorLog that reports to the injected
 * Log. Reads then unmarshal from a StAX event reader made by the JAXP singleton's input factory;
 * writes marshal into a Result from the injected XMLSerializers. Writes without explicit options
 * use defaultFormatting, which is built once in the constructor, and toString goes through the
 * Writer overload into a StringWriter.
 */
package oracle.dbtools.common.xml;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;

import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Simplified API to read & write XML content using JAXB with 
 * logging & Injection support
 * 
 *
 */
@Provides
public class JAXBContextsProvider implements JAXBContexts {
	@Inject
	public JAXBContextsProvider(Log log, XMLSerializers xml) {
		this.log = log;
		this.xml = xml;
		// Indent of 1 with an XML declaration, built once and shared by every write overload that
		// takes no options.
		this.defaultFormatting = xml.options().indent(1).emitDecl(true).build();
	}
	
	@Override
	public JAXBContext jaxbContext(Class<?> type, Class<?>... additionalTypes)
			throws JAXBException {
		// The root type comes first, then the additional types. For example, read(in, Foo.class,
		// Bar.class) creates a context for {Foo, Bar}, so Bar can appear nested inside Foo.
		// Nothing is cached, so each call pays for a new context.
		Class<?>[] types = Arrays.flatten(new Class<?>[]{type}, additionalTypes);
		JAXBContext context = JAXBContext.newInstance(types);
		return context;
	}
	
	@Override
	public <T> T read(InputStream in, Class<T> rootType, Class<?>... additionalTypes) 
			throws JAXBException {
		JAXBContext context = jaxbContext(rootType, additionalTypes);
		
		Unmarshaller um = context.createUnmarshaller();
		um.setEventHandler(new JAXBErrorLog(log));
		
		XMLInputFactory factory = JAXP.instance().xmlInputFactory();
		try {
			XMLEventReader reader = factory.createXMLEventReader(in);
			// The cast throws ClassCastException when the document's root maps to a type other
			// than rootType.
			T root = rootType.cast(um.unmarshal(reader));
			return root;
		} catch (XMLStreamException e) {
			// Only creating the event reader throws XMLStreamException here; it is wrapped so
			// callers handle a single exception type.
			throw new JAXBException(e);
		}
	}
	
	@Override
	public <T> T read(Reader in, Class<T> rootType, Class<?>... additionalTypes) 
			throws JAXBException {
		JAXBContext context = jaxbContext(rootType, additionalTypes);
		
		Unmarshaller um = context.createUnmarshaller();
		um.setEventHandler(new JAXBErrorLog(log));
		
		XMLInputFactory factory = JAXP.instance().xmlInputFactory();
		try {
			// Mirrors the InputStream overload step for step, so a change to one belongs in the
			// other.
			XMLEventReader reader = factory.createXMLEventReader(in);
			T root = rootType.cast(um.unmarshal(reader));
			return root;
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}
	
	@Override
	public String toString(
			XMLSerializerOptions serializerOptions, 
			Object rootElement, Class<?> rootType, 
			Class<?>... additionalTypes) throws JAXBException {
		
		StringWriter text = new StringWriter();
		// Reuses the Writer overload, so string output gets the same marshaller settings as any
		// other write.
		write(text, serializerOptions, rootElement, rootType, additionalTypes);
		return text.toString();
	}

	@Override
	public void write(OutputStream out, Object rootElement,
			Class<?> rootType, Class<?>... additionalTypes)
			throws JAXBException {
		write(out, defaultFormatting, rootElement, rootType, additionalTypes);
	}
	
	@Override
	public void write(OutputStream out, 
			XMLSerializerOptions serializerOptions,
			Object rootElement, 
			Class<?> rootType,
			Class<?>... additionalTypes)
			throws JAXBException {
		JAXBContext context = jaxbContext(rootType, additionalTypes);
		
		Marshaller marshaller = context.createMarshaller();
		marshaller.setEventHandler(new JAXBErrorLog(log));
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		// Formatted output and UTF-8 are requested on every write, whatever serializerOptions
		// holds.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		
		// The options reach the output only through this Result, not through the marshaller.
		Result result = xml.serializer(out, serializerOptions);
		marshaller.marshal(rootElement, result);
	}

	@Override
	public void write(Writer out, Object rootElement, Class<?> rootType,
			Class<?>... additionalTypes) throws JAXBException {
		write(out, defaultFormatting, rootElement, rootType, additionalTypes);
	}
	
	@Override
	public void write(Writer out, 
			XMLSerializerOptions serializerOptions, 
			Object rootElement, 
			Class<?> rootType, 
			Class<?>... additionalTypes) throws JAXBException {
		final JAXBContext context = jaxbContext(rootType, additionalTypes);
		
		final Marshaller marshaller = context.createMarshaller();
		marshaller.setEventHandler(new JAXBErrorLog(log));
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		final Result result = xml.serializer(out, serializerOptions);
		marshaller.marshal(rootElement, result);
	}

	@Override
	public XMLSerializers xmlSerializers() {
		// The same serializers instance that the write overloads use.
		return xml;
	}

	private final XMLSerializerOptions defaultFormatting;
	private final Log log;
	private final XMLSerializers xml;

}
