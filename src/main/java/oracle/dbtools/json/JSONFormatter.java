package oracle.dbtools.json;

import java.io.Flushable;
import java.io.IOException;
import java.io.Reader;

import javax.xml.namespace.QName;

/**
 * Writes JSON text to a character stream as it is rendered.
 */
public class JSONFormatter implements JSONRenderer {

    /**
     * @param out receives the JSON text
     */
    public JSONFormatter(Appendable out) {
        this.out = out;
        // Every rendered part goes through this writer; out is kept only so flush can reach it.
        this.writer = new JSONWriterImpl(out);
    }

    @Override
    public void start() {
        writer.startObject();
    }

    @Override
    public void end() {
        writer.endObject();
    }

    @Override
    public void startArray() {
        writer.startArray();
    }

    @Override
    public void endArray() {
        writer.endArray();
    }

    @Override
    public void name(QName name) {
        // Only the local part is written, so the namespace of the name is dropped.
        writer.propertyName(name.getLocalPart());
    }

    @Override
    public void value(Boolean value) {
        writer.value(value);
    }

    @Override
    public void value(Number value) {
        writer.value(value);
    }

    @Override
    public void value(Reader value) {
        // The casts pick the Readable and CharSequence overloads of the writer.
        writer.value((Readable) value);
    }

    @Override
    public void value(String value) {
        writer.value((CharSequence) value);
    }

    /**
     * The text is written as it is rendered; this passes it on from the target.
     *
     * @param target whether to flush the target too, when it is {@link Flushable}
     */
    public void flush(boolean target) {
        // Without target, or when out is not Flushable, this does nothing.
        if (target && out instanceof Flushable) {
            try {
                ((Flushable) out).flush();
            } catch (IOException e) {
                throw JSONIOExceptionImpl.wrap(e);
            }
        }
    }

    private final Appendable out;
    private final JSONWriterImpl writer;
}
