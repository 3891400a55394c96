package oracle.dbtools.common.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads and writes XML documents bound to classes with JAXB.
 */
public interface JAXBContexts {

	/**
	 * A context binding the types.
	 * 
	 * @param type            the root type.
	 * @param additionalTypes other types of the document.
	 * @return the context.
	 * @throws JAXBException if the types can't be bound.
	 */
	JAXBContext jaxbContext(Class<?> type, Class<?>... additionalTypes) throws JAXBException;

	<T> T read(InputStream in, Class<T> rootType, Class<?>... additionalTypes) throws JAXBException;

	<T> T read(Reader in, Class<T> rootType, Class<?>... additionalTypes) throws JAXBException;

	/**
	 * The document as a string, written as the serializer options say; rootType and
	 * additionalTypes are the types bound for it.
	 */
	String toString(XMLSerializerOptions serializerOptions, Object rootElement, Class<?> rootType,
			Class<?>... additionalTypes) throws JAXBException;

	/**
	 * Writes rootElement as an XML document; the overloads taking XMLSerializerOptions also set
	 * how it is formatted.
	 */
	void write(OutputStream out, Object rootElement, Class<?> rootType, Class<?>... additionalTypes)
			throws JAXBException;

	void write(OutputStream out, XMLSerializerOptions serializerOptions, Object rootElement, Class<?> rootType,
			Class<?>... additionalTypes) throws JAXBException;

	void write(Writer out, Object rootElement, Class<?> rootType, Class<?>... additionalTypes) throws JAXBException;

	void write(Writer out, XMLSerializerOptions serializerOptions, Object rootElement, Class<?> rootType,
			Class<?>... additionalTypes) throws JAXBException;

	/**
	 * The serializers that documents are written with.
	 * 
	 * @return the {@link XMLSerializers}.
	 */
	XMLSerializers xmlSerializers();
}
