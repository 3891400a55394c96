// Part of the stand-in for the vendor connection pool's admin package: the MBeans of the manager and
// of its pools.
package oracle.ucp.admin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * An MBean whose operations are the methods of an interface, called on an object by name and
 * signature. It has no attributes, so getters are called as operations.
 */
final class ReflectiveMBean implements DynamicMBean {

    private final Object target;

    private final Class<?> type;

    ReflectiveMBean(Object target, Class<?> type) {
        this.target = target;
        this.type = type;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        String[] names = signature == null ? new String[0] : signature;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(actionName) && Arrays.equals(names,
                    Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new))) {
                try {
                    return method.invoke(target, params == null ? new Object[0] : params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw new MBeanException(cause instanceof Exception ? (Exception) cause : e, actionName);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e, actionName);
                }
            }
        }
        throw new ReflectionException(new NoSuchMethodException(actionName), actionName);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanOperationInfo> operations = new ArrayList<>();
        for (Method method : type.getMethods()) {
            operations.add(new MBeanOperationInfo(method.getName(), method));
        }
        return new MBeanInfo(target.getClass().getName(), type.getSimpleName(), null, null,
                operations.toArray(new MBeanOperationInfo[0]), null);
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute);
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName());
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        return new AttributeList();
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }
}
