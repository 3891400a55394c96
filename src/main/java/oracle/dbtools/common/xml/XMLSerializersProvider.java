/*
 * Creates JAXP Result targets for XML output. Both public overloads wrap their target in a
 * StreamResult and pass it, with the options, to a NormalizedSAXResult. Byte streams are first
 * wrapped in an OutputStreamWriter using Text.defaultCharset(), so their encoding is fixed here
 * rather than by the caller. options() returns a new builder on each call.
 */
package oracle.dbtools.common.xml;

import jakarta.inject.Inject;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Factory for JAXP {@link Result} serializers, the
 * implementation includes text-normalization support, 
 * see {@link NormalizedSAXResult}. 
 * 
 *
 */
@Provides
public class XMLSerializersProvider implements XMLSerializers {
	@Inject
	public XMLSerializersProvider() {
	}
	
	@Override
	public Result serializer(OutputStream out, XMLSerializerOptions options) {
		return serializer(new StreamResult(new OutputStreamWriter(out, Text.defaultCharset())), options);
	}
	
	@Override
	public Result serializer(Writer out, XMLSerializerOptions options) {
		return serializer(new StreamResult(out), options);
	}
	
	private Result serializer(StreamResult out, XMLSerializerOptions options) {
		return new NormalizedSAXResult(out, options);
	}
	
	@Override
	public XMLSerializerOptions.Builder options() {
		return new XMLSerializerOptionsImpl.Builder();
	}

}
