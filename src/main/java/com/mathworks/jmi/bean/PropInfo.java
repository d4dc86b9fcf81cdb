/*
 * Builds a public-field summary of one JavaBeans property from a PropertyDescriptor and an
 * HGpropertyDescriptor. The summary holds the property name, a ClassInfoServer index and
 * slash-form name for its type, accessor method names, an access bit mask, enum choices and a
 * factory value. The constructor first removes GET or SET from the HGpropertyDescriptor where an
 * accessor is missing, then copies its access bits. Boolean descriptor attributes then switch
 * single bits on or off. Enum values come from an EnhancedPropertyEditor's attached data or from a
 * plain editor's getTags. toString prints the name, the type and one +/- letter per flag.
 */
package com.mathworks.jmi.bean;

import com.mathworks.beans.EnumPair;
import com.mathworks.beans.ExtraPropertyAttributes;
import com.mathworks.beans.editors.EnhancedPropertyEditor;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;

public class PropInfo implements ExtraPropertyAttributes {
    public String name;
    public int dataType;
    public String dataSignature;
    public int access;
    public int propType;
    public boolean indexedProp = false;
    public boolean simpleProp = false;
    public boolean enumProp = false;
    public boolean enumAndValProp = false;
    public EnumPair[] enumStrings = null;
    public String getMethodName = null;
    public String setMethodName = null;
    public String indexedGetMethodName = null;
    public String indexedSetMethodName = null;
    public Object factoryValue = null;

    /**
     * Clears the bits of flag, then sets them only when value is true. For example, with access
     * 0b0110 and flag 0b0100, false gives 0b0010 and true gives 0b0110.
     */
    private void setAccessFlag(int flag, boolean value) {
        access = access & ~flag;
        if(value == true)
            access = access | flag;
    }

    /**
     * The parameter named access hides the int field of the same name. Bare access therefore means
     * the descriptor, and the constructor writes the field through this.access.
     */
    public PropInfo(PropertyDescriptor pdesc, HGpropertyDescriptor access) {
        name = pdesc.getName();
        Class propertyType;

        // For an indexed property the recorded type is the element type. simpleProp is still set
        // when a whole-array read or write method exists.
        if(pdesc instanceof IndexedPropertyDescriptor) {
            indexedProp = true;
            propertyType = ((IndexedPropertyDescriptor)pdesc).getIndexedPropertyType();
            if(((pdesc).getReadMethod() != null) || ((pdesc).getWriteMethod() != null)) {
                simpleProp = true;
            }
            if(((IndexedPropertyDescriptor)pdesc).getIndexedReadMethod() == null) {
                // GET is read access and SET is write access, shown by toString as G and S.
                access.removeAccess(HGpropertyDescriptor.GET);
            } else {
                indexedGetMethodName = ((IndexedPropertyDescriptor)pdesc).getIndexedReadMethod().getName();
            }
            if(((IndexedPropertyDescriptor)pdesc).getIndexedWriteMethod() == null) {
                access.removeAccess(HGpropertyDescriptor.SET);
            } else {
                indexedSetMethodName = ((IndexedPropertyDescriptor)pdesc).getIndexedWriteMethod().getName();
            }
        } else {
            simpleProp = true;
            propertyType = pdesc.getPropertyType();
            
            if(pdesc.getReadMethod() == null) {
                access.removeAccess(HGpropertyDescriptor.GET);
            } else {
                getMethodName = pdesc.getReadMethod().getName();
            }
            if(pdesc.getWriteMethod() == null) {
                access.removeAccess(HGpropertyDescriptor.SET);
            } else {
                setMethodName = pdesc.getWriteMethod().getName();
            }
        }

        // When the type is null, dataType stays 0 and dataSignature stays null. For
        // java.lang.String the signature is "java/lang/String".
        if(propertyType != null) {
            ClassInfoServer.addClass(propertyType);
            dataType = ClassInfoServer.getClassIndex(propertyType);
            dataSignature = propertyType.getName().replace('.','/');
        }

        //PropertyDescriptor attrs
        this.access = access.GET_ACCESS();

        // Each attribute that is present overrides one bit; SerializeKey sets the WRITE bit. A
        // non-Boolean value throws ClassCastException.
        Boolean val = (Boolean)pdesc.getValue("DefaultKey");
        if(val != null) { this.setAccessFlag(HGpropertyDescriptor.DEFAULT, val.booleanValue()); }
        val = (Boolean)pdesc.getValue("InitKey");
        if(val != null) { this.setAccessFlag(HGpropertyDescriptor.INIT, val.booleanValue()); }
        val = (Boolean)pdesc.getValue("ResetKey");
        if(val != null) { this.setAccessFlag(HGpropertyDescriptor.RESET, val.booleanValue()); }
        val = (Boolean)pdesc.getValue("SerializeKey");
        if(val != null) { this.setAccessFlag(HGpropertyDescriptor.WRITE, val.booleanValue()); }
        val = (Boolean)pdesc.getValue("CopyKey");
        if(val != null) { this.setAccessFlag(HGpropertyDescriptor.COPY, val.booleanValue()); }
        val = (Boolean)pdesc.getValue("AbortSetKey");
        if(val != null) { this.setAccessFlag(HGpropertyDescriptor.ABORTSET, val.booleanValue()); }
        val = (Boolean)pdesc.getValue("ListenerKey");
        if(val != null) { this.setAccessFlag(HGpropertyDescriptor.LISTENER, val.booleanValue()); }

        // propType is read after the accessors were pruned on the same descriptor.
        this.propType = access.getType();

        // The editor is created reflectively. Any exception, including a failed newInstance or a
        // ClassCastException from the casts, is swallowed and leaves the enum fields as set so
        // far.
        Class<?> c = pdesc.getPropertyEditorClass();
        if(c != null) {
            try {
                PropertyEditor pEd = (PropertyEditor)c.newInstance();
                if(pEd instanceof EnhancedPropertyEditor) {
                    EnhancedPropertyEditor pEdE = (EnhancedPropertyEditor)pEd;
                    // enumProp becomes true only when the descriptor holds a non-null value under
                    // the editor's data key.
                    if(pEdE.hasAttachedData()) {
                        // Get the string values.
                        enumStrings = (EnumPair[])pdesc.getValue(pEdE.getDataKey());
                        if(enumStrings != null)
                            enumProp = true;
                    }
                } else if(pEd != null) {
                    // Old style property editor: use the values from
                    // getTags() as the enum values.
                    String[] tags = pEd.getTags();
                    // Each tag is paired with its position, so tags {"Off","On"} give ("Off",0)
                    // and ("On",1).
                    if(tags != null) {
                        enumProp = true;
                        enumAndValProp = true;
                        enumStrings = new EnumPair[tags.length];
                        for(int i=0; i<tags.length; i++) {
                            enumStrings[i] = new EnumPair(tags[i], i);
                        }
                    }
                }
            } catch (Exception e) {}
        }

        // Get factory value. 
        factoryValue = access.getFactoryValue();
        // The HGpropertyDescriptor's factory value wins, and FactoryValueKey is used only when
        // that value is null.
        if(factoryValue == null) {
            factoryValue = pdesc.getValue("FactoryValueKey"); 
        }

        // Is this property just enums or both enums and values?
        val = (Boolean)pdesc.getValue("EnumAndValueKey");
        // This runs last, so an EnumAndValueKey of false overrides the true set from getTags.
        if(val != null) {
            enumAndValProp = val.booleanValue();
        }
    }

    /**
     * Letters print in a fixed order. A property with only GET and SET prints
     * "G+S+D-I-R-W-C-A-L-P-".
     */
    public String toString() {
        String str = name + ", type:" + ClassInfoServer.getClass(dataType).getName() + " (" + dataType + ")" + ", access: ";
        if((access & HGpropertyDescriptor.GET) != 0)
            str += "G+";
        else
            str += "G-";
        if((access & HGpropertyDescriptor.SET) != 0)
            str += "S+";
        else
            str += "S-";
        if((access & HGpropertyDescriptor.DEFAULT) != 0)
            str += "D+";
        else
            str += "D-";
        if((access & HGpropertyDescriptor.INIT) != 0)
            str += "I+";
        else
            str += "I-";
        if((access & HGpropertyDescriptor.RESET) != 0)
            str += "R+";
        else
            str += "R-";
        if((access & HGpropertyDescriptor.WRITE) != 0)
            str += "W+";
        else
            str += "W-";
        if((access & HGpropertyDescriptor.COPY) != 0)
            str += "C+";
        else
            str += "C-";
        if((access & HGpropertyDescriptor.ABORTSET) != 0)
            str += "A+";
        else
            str += "A-";
        if((access & HGpropertyDescriptor.LISTENER) != 0)
            str += "L+";
        else
            str += "L-";
        if((access & HGpropertyDescriptor.PRIMITIVE) != 0)
            str += "P+";
        else
            str += "P-";
        if(indexedProp)
            str += " (Indexed)";
        if(simpleProp)
            str += " (simple)";

        return str;
    }
}
