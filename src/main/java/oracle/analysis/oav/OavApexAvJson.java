/*
 * Bean for the version block of the JSON; its one Jackson annotation decides which field may be
 * left out.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The version of the JSON format and of the programs that produced it.
 */
public class OavApexAvJson {
    private String jsonversion;
    private String producer;
    private String producerVersion;
    /**
     * With NON_NULL, Jackson leaves this key out of the written JSON while the field is null; the
     * other three fields carry no such annotation, so their inclusion follows the mapper's
     * settings.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String plsqlProducerVersion;

    public OavApexAvJson() {}

    public String getJsonversion() {
        return jsonversion;
    }

    public void setJsonversion(String jsonversion) {
        this.jsonversion = jsonversion;
    }

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getProducerVersion() {
        return producerVersion;
    }

    public void setProducerVersion(String producerVersion) {
        this.producerVersion = producerVersion;
    }

    public String getPlsqlProducerVersion() {
        return plsqlProducerVersion;
    }

    public void setPlsqlProducerVersion(String plsqlProducerVersion) {
        this.plsqlProducerVersion = plsqlProducerVersion;
    }
}
