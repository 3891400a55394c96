package oracle.dbtools.common.xml;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;

/**
 * Creates the JAXP {@link Result}s that XML documents are serialized to.
 */
public interface XMLSerializers {

	/**
	 * Starts the options of a serializer.
	 * 
	 * @return the {@link XMLSerializerOptions.Builder}.
	 */
	XMLSerializerOptions.Builder options();

	/**
	 * A Result writing to the stream as the options say; the Writer overload writes characters
	 * instead of bytes.
	 */
	Result serializer(OutputStream out, XMLSerializerOptions options);

	Result serializer(Writer out, XMLSerializerOptions options);
}
