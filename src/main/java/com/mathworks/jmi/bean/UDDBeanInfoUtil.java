/*
 * Builds JavaBeans introspection data for a UDD-backed bean class from a display name and an array
 * of property descriptions. getPropertyDescriptors turns each non-deprecated description into a
 * PropertyDescriptor with an enum editor, a string-array editor or no editor, and finds its getter
 * and setter by reflection on the bean class. The property and event descriptor arrays are built
 * on first request and cached in instance fields. Icons come from a static table that is filled
 * once at class load, shared by all instances and keyed by display name.
 */
package com.mathworks.jmi.bean;

import com.mathworks.beans.EnumPair;
import com.mathworks.beans.editors.EnumEditor;
import com.mathworks.beans.editors.StringArrayEditor;
import com.mathworks.util.ResLoader;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class UDDBeanInfoUtil {
    private static Hashtable sIconTable = new Hashtable();
    private UDDPropertyDescription[] fProperties;
    private Class fBeanClass;
    private String fDisplayName;
    private PropertyDescriptor[] fPropDescriptors;
    private EventSetDescriptor[] fEventDescriptors;
    private int fPropNum;

    /**
     * The array reference is stored as passed; if it is null, getPropertyDescriptors lands in its
     * exception handler and returns null on every call.
     */
    public UDDBeanInfoUtil(Class beanClass, String displayName, UDDPropertyDescription[] properties) {
        this.fBeanClass = beanClass;
        this.fDisplayName = displayName;
        this.fProperties = properties;
    }

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor descriptor = new BeanDescriptor(this.fBeanClass);
        descriptor.setDisplayName(this.fDisplayName);
        return descriptor;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Built once and cached, so later calls return the same array even if the descriptions
        // change afterwards.
        if(this.fPropDescriptors == null) {
            try {
                int count = 0;
                int length = this.fProperties.length;

                int i;
                // Only non-deprecated properties get a descriptor
                for(i = 0; i < length; ++i) {
                    if(this.fProperties[i] != null && !this.fProperties[i].isDeprecated()) {
                        ++count;
                    }
                }

                // Two passes size the array exactly: with descriptions [enum, null, deprecated,
                // String[]] the count is 2, slot 0 gets the enum descriptor and slot 1 the
                // string-array one.
                this.fPropDescriptors = new PropertyDescriptor[count];
                count = 0;
                length = this.fProperties.length;

                for(i = 0; i < length; ++i) {
                    UDDPropertyDescription description = this.fProperties[i];
                    if(description != null && !description.isDeprecated()) {
                        EnumPair[] enumeration = description.getEnumeration();
                        // The enumeration is tested first, so an enumerated property gets the enum
                        // editor whatever its type name; only the exact type name
                        // "java.lang.String[]" selects the string-array editor.
                        if(enumeration != null) {
                            this.fPropDescriptors[count] = this.addEnumProperty(description, enumeration);
                        } else if(description.getType().equals("java.lang.String[]")) {
                            this.fPropDescriptors[count] = this.addNStringsProperty(description);
                        } else {
                            this.fPropDescriptors[count] = this.addProperty(description);
                        }

                        ++count;
                    }
                }
            } catch (Exception e) {
                ;
            }
        }

        return this.fPropDescriptors;
    }

    public EventSetDescriptor[] getEventSetDescriptors() {
        // No events are ever described; an empty array is cached so that callers always get a
        // non-null result.
        if(this.fEventDescriptors == null) {
            this.fEventDescriptors = new EventSetDescriptor[0];
        }

        return this.fEventDescriptors;
    }

    /**
     * Only ICON_COLOR_16x16 looks up an icon; every other kind returns null. The lookup is by
     * display name, so only the four names loaded in the static block ever get an image.
     */
    public Image getIcon(int iconKind) {
        Image image = null;
        switch(iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            image = (Image)sIconTable.get(this.fDisplayName);
        default:
            return image;
        }
    }

    /**
     * Accessor names are "get" or "set" plus the property name unchanged, so a property "Visible"
     * needs getVisible() and setVisible(type). A getter is looked up only for readable properties
     * and a setter only for writeable ones, and a failed lookup leaves that accessor null instead
     * of throwing.
     */
    private PropertyDescriptor createPropertyDescriptor(UDDPropertyDescription description) throws IntrospectionException {
        String getterName = "get" + description.getName();
        String setterName = "set" + description.getName();
        Method setter = null;
        Method getter = null;
        if(description.isReadable()) {
            Class[] getterArgs = new Class[0];

            try {
                getter = this.fBeanClass.getMethod(getterName, getterArgs);
            } catch (Exception e) {
                getter = null;
            }
        }

        if(description.isWriteable()) {
            try {
                // The setter's parameter type comes from resolving the property's type name; a
                // failure at either this step or the method lookup is caught and leaves the setter
                // null.
                Class propertyClass = description.getPropertyClass();
                Class[] setterArgs = new Class[]{propertyClass};

                try {
                    setter = this.fBeanClass.getMethod(setterName, setterArgs);
                } catch (Exception e) {
                    setter = null;
                }
            } catch (Exception e) {
                setter = null;
            }
        }

        String name = description.getName();
        PropertyDescriptor descriptor = new PropertyDescriptor(name, getter, setter);
        // The name doubles as the sort key; non-inspectable properties also get a no-inspect entry
        // whose value is a fresh Object.
        descriptor.setValue("BeanUtils.SortKey", name);
        if(!description.isInspectable()) {
            descriptor.setValue("BeanUtils.NoInspectKey", new Object());
        }

        return descriptor;
    }

    /**
     * Static variant that reflects no accessors: it builds a DynamicPropertyDescriptor from the
     * name and the resolved class and applies the same sort-key and no-inspect attributes as
     * createPropertyDescriptor.
     */
    public static PropertyDescriptor createDynamicPropertyDescriptor(UDDPropertyDescription description) throws IntrospectionException {
        Class propertyClass = description.getPropertyClass();
        String name = description.getName();
        PropertyDescriptor descriptor = new DynamicPropertyDescriptor(name, propertyClass);
        descriptor.setValue("BeanUtils.SortKey", name);
        if(!description.isInspectable()) {
            descriptor.setValue("BeanUtils.NoInspectKey", new Object());
        }

        return descriptor;
    }

    private PropertyDescriptor addProperty(UDDPropertyDescription description) throws IntrospectionException {
        return this.createPropertyDescriptor(description);
    }

    private PropertyDescriptor addNStringsProperty(UDDPropertyDescription description) throws IntrospectionException {
        PropertyDescriptor descriptor = this.createPropertyDescriptor(description);
        descriptor.setPropertyEditorClass(StringArrayEditor.class);
        return descriptor;
    }

    /**
     * The enum pairs are stored under "EnumTags" on the same descriptor that names EnumEditor as
     * its editor class.
     */
    private PropertyDescriptor addEnumProperty(UDDPropertyDescription description, EnumPair[] pairs) throws IntrospectionException {
        PropertyDescriptor descriptor = this.createPropertyDescriptor(description);
        descriptor.setPropertyEditorClass(EnumEditor.class);
        descriptor.setValue("EnumTags", pairs);
        return descriptor;
    }

    public static void main(String[] args) {
    }

    static {
        ResLoader loader = new ResLoader(UDDBeanInfoUtil.class);
        sIconTable.put("uicontrol", loader.loadImage("resources/uicontrol.gif"));
        sIconTable.put("figure", loader.loadImage("resources/figure.gif"));
        sIconTable.put("axes", loader.loadImage("resources/axes.gif"));
        sIconTable.put("uimenu", loader.loadImage("resources/uimenu.gif"));
    }
}
