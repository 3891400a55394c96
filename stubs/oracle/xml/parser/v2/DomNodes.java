// Part of the stand-in for the vendor XML parser: presents the JDK's DOM nodes as XMLNode and
// XMLDocument.
package oracle.xml.parser.v2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dynamic proxies over DOM nodes: each node is presented by one proxy (kept as user data of the
 * node), which also has every org.w3c.dom interface of the node. Nodes going in are unwrapped, and
 * nodes, node lists and named node maps coming out are wrapped.
 */
public final class DomNodes {

    private static final String PROXY_KEY = DomNodes.class.getName();

    private DomNodes() {
    }

    /**
     * The XMLDocument presenting a document.
     */
    public static XMLDocument document(Document document) {
        return (XMLDocument) wrap(document);
    }

    /**
     * The JDK node under a presented node; other nodes are returned as they are.
     */
    public static Node unwrap(Node node) {
        if (node != null && Proxy.isProxyClass(node.getClass())
                && Proxy.getInvocationHandler(node) instanceof NodeHandler) {
            return ((NodeHandler) Proxy.getInvocationHandler(node)).node;
        }
        return node;
    }

    /**
     * In the vendor parser, XMLNode and XMLDocument are the node classes themselves, but here a
     * presented node is a separate proxy object in front of a JDK node. Code that compares a
     * presented node with the JDK node using == therefore sees two different objects.
     */
    static Object wrap(Object value) {
        if (value instanceof XMLNode) {
            return value;
        } else if (value instanceof Node) {
            Node node = (Node) value;
            Object proxy = node.getUserData(PROXY_KEY);
            if (proxy == null) {
                Set<Class<?>> types = new LinkedHashSet<>();
                types.add(node instanceof Document ? XMLDocument.class : XMLNode.class);
                for (Class<?> type = node.getClass(); type != null; type = type.getSuperclass()) {
                    for (Class<?> iface : type.getInterfaces()) {
                        if (iface.getName().startsWith("org.w3c.dom.")) {
                            types.add(iface);
                        }
                    }
                }
                proxy = Proxy.newProxyInstance(XMLNode.class.getClassLoader(), types.toArray(new Class<?>[0]),
                        new NodeHandler(node));
                node.setUserData(PROXY_KEY, proxy, null);
            }
            return proxy;
        } else if (value instanceof NodeList || value instanceof NamedNodeMap) {
            Class<?> type = value instanceof NodeList ? NodeList.class : NamedNodeMap.class;
            Set<Class<?>> types = new LinkedHashSet<>();
            types.add(type);
            if (value instanceof NodeList && value instanceof NamedNodeMap) {
                types.add(NamedNodeMap.class);
            }
            return Proxy.newProxyInstance(XMLNode.class.getClassLoader(), types.toArray(new Class<?>[0]),
                    new CollectionHandler(value));
        }
        return value;
    }

    private static Object[] unwrapAll(Object[] args) {
        if (args == null) {
            return null;
        }
        Object[] plain = args.clone();
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] instanceof Node) {
                plain[i] = unwrap((Node) plain[i]);
            }
        }
        return plain;
    }

    private static final class NodeHandler implements InvocationHandler {

        final Node node;

        NodeHandler(Node node) {
            this.node = node;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                case "equals":
                    return args[0] instanceof Node && node.equals(unwrap((Node) args[0]));
                case "hashCode":
                    return node.hashCode();
                default:
                    return node.toString();
                }
            }
            try {
                return wrap(method.invoke(node, unwrapAll(args)));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private static final class CollectionHandler implements InvocationHandler {

        private final Object target;

        CollectionHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return target.toString();
                }
            }
            try {
                return wrap(method.invoke(target, unwrapAll(args)));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
