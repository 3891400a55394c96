package oracle.dataingest.messagequeue;

/**
 * A message of a data copy for its client: the object copied, the key of the message text and
 * the values of the message's parameters.
 */
public class MessagesAndParameters {

    /**
     * A named parameter value of a message.
     */
    public static class NameValuePair {
        private final String name;
        private final String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    private final String objectName;
    private final String messageKey;
    private final NameValuePair[] parameters;

    public MessagesAndParameters(String objectName, String messageKey, NameValuePair[] parameters) {
        this.objectName = objectName;
        this.messageKey = messageKey;
        // A null array becomes empty, so toString and callers looping over getParameters never
        // meet null.
        this.parameters = parameters == null ? new NameValuePair[0] : parameters;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public NameValuePair[] getParameters() {
        // This is the stored array itself, so changes made through it show in this message.
        return parameters;
    }

    @Override
    public String toString() {
        // For example, object "HR.EMP", key "done" and parameter rows=5 give "HR.EMP: done
        // rows=5".
        StringBuilder text = new StringBuilder(objectName).append(": ").append(messageKey);
        for (NameValuePair parameter : parameters) {
            text.append(' ').append(parameter);
        }
        return text.toString();
    }
}
