/*
 * Builds or edits a JVM class file held in memory as a class_file structure, starting either from
 * an empty structure or from a file read from disk. setClassDeclaration must run before fields or
 * methods are added and before writing, because this_class and super_class start at -1. Constant
 * pool entries are appended one slot at a time through newConstantInfo. UTF8 and class entries are
 * reused when an equal one exists, while refs, name-and-type entries, numeric and string constants
 * get a new slot on every call. The result is serialized by writeBuffer or writeFile, and the
 * query methods read names back from the pool as dotted strings.
 */
package com.mathworks.jmi.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ClassFileEditor implements Cloneable, ClassFileConstants {

  /**
   * Pool indexes of the "ConstantValue", "Code" and "Exceptions" UTF8 names, or -1 until first
   * needed; addUTF8 would find the same entry anyway, so caching only skips its scan of the pool.
   */
  private int constantAttribute = -1;
  private int codeAttribute = -1;
  private int exceptionsAttribute = -1;
  
  private class_file cf = null;
  /**
   * changeMethodName adds this to the index it is given, so a caller's index 0 addresses
   * methods[2]; being static, it is shared by every instance.
   */
  private static int interfaceMethodOffset = 2;
  public static final int TYPE_BOOLEAN = TypeInfo.sBooleanType, TYPE_BYTE = TypeInfo.sByteType, TYPE_CHAR = TypeInfo.sCharType,
    TYPE_SHORT = TypeInfo.sShortType, TYPE_INT = TypeInfo.sIntType, TYPE_LONG = TypeInfo.sLongType,
    TYPE_DOUBLE = TypeInfo.sDoubleType, TYPE_FLOAT = TypeInfo.sFloatType, TYPE_OBJECT = TypeInfo.sObjectType;

  public ClassFileEditor() {
    //Create a file of no methods, no fields
    cf = new class_file();
    //magic, major and minor version
    cf.magic = 0xCAFEBABE;
    cf.major_version = 45;
    cf.minor_version = 3;
    // Class file pool indices start at 1, so slot 0 is created but never filled, and every scan
    // below starts at 1.
    cf.constant_pool_count = 1;
    cf.constant_pool = new cp_info[1];

    //access flags
    cf.access_flags = 0;  //must be set by setClassDeclaration

    //reference names
    cf.this_class = -1;   //must be set by setClassDeclaration
    cf.super_class = -1;  //must be set by setClassDeclaration
    cf.interfaces_count = 0;
    cf.interfaces = null;
    cf.fields_count = 0;
    cf.fields = null;
    cf.methods_count = 0;
    cf.methods = null;
    cf.attributes_count = 0;
    cf.attributes = null;
  }

  /**
   * A read failure is thrown to the caller; the file is closed either way.
   */
  public ClassFileEditor(String filename) throws IOException {
    // readValues fills cf from the file; the try-with-resources closes the file even when reading
    // throws.
    try (RandomAccessFile fstream = new RandomAccessFile(filename,"r")) {
      cf = new class_file();
      cf.readValues(fstream);
    }
  }

  public Object clone() throws CloneNotSupportedException {
    // super.clone copies the cached attribute indexes; cf is then replaced with cf.clone() so the
    // copy does not share the original class_file object, and how deep that copy goes depends on
    // class_file.clone.
    ClassFileEditor ret = (ClassFileEditor)super.clone();
    ret.cf = (class_file)cf.clone();
    return ret;
  }

  public void displayFile() {
    cf.displayFile();
  }
  
  public byte[] writeBuffer() {
    //Write the class file to a byte array and return it
    ByteArrayOutputStream bstream = new ByteArrayOutputStream(1000);
    // Any exception is printed and not rethrown, so the caller gets whatever bytes were written
    // before the failure, possibly an empty array.
    try {
      //Write a buffer to class def stream
      DataOutputStream dstream = new DataOutputStream(bstream);
      cf.writeValues(dstream);
    }
    catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
    }

    return bstream.toByteArray();
  }

  public void writeFile(String filename) throws IOException {
    // Closing the file stream is enough, since DataOutputStream adds no buffer of its own.
    try (FileOutputStream fstream = new FileOutputStream(filename)) {
      DataOutputStream dstream = new DataOutputStream(fstream);
      cf.writeValues(dstream);
    }
  }

  /**
   * Pool entries are added in order: this class, super class, each interface, then the SourceFile
   * strings. interface_names must be non-null; an empty array gives no interfaces. Any attributes
   * already present are replaced by the single SourceFile entry, which changeClassName later
   * expects at attributes[0].
   */
  public void setClassDeclaration(String this_class_name, String super_class_name, String interface_names[], int class_access_flags) {
    cf.access_flags = class_access_flags;

    cf.this_class = addClassRef(this_class_name);

    if (super_class_name == null) {
      super_class_name = new String("java/lang/Object");
    }
    cf.super_class = addClassRef(super_class_name);

    cf.interfaces_count = interface_names.length;
    cf.interfaces = new int[cf.interfaces_count];
    for (int i = 0; i < cf.interfaces_count; i++) {
      cf.interfaces[i] = addClassRef(interface_names[i]);
    }

    //Add the sourcefile attribute
    cf.attributes_count = 1;
    cf.attributes = new attribute_info[1];
    // Takes the text after the last '/', so "a/b/Foo" gives "Foo.java"; with no slash, lastIndexOf
    // returns -1 and the whole name is kept.
    String sourceFile = this_class_name.substring(this_class_name.lastIndexOf("/") + 1) + ".java";
    cf.attributes[0] = new sourcefile_attribute_info(addUTF8("SourceFile"),
                                                     addUTF8(sourceFile));
  }

  /**
   * The fields array grows by one on each call, with old entries copied across. A
   * constantValueIndex of -1 means the field has no ConstantValue. For any other value, the
   * field_info constructor must have created attributes[0], whose name index is then set here.
   */
  public void addField(String field_name, String field_descriptor_str, int field_access_flags, int constantValueIndex) {
    int index = cf.fields_count;
    cf.fields_count++;
    field_info[] old_fields = cf.fields;
    cf.fields = new field_info[cf.fields_count];
    if (index > 0) {
      //Copy the old fields to the new fields array
      System.arraycopy(old_fields, 0, cf.fields, 0, index);
    }
    //Add the next field to the array
    cf.fields[index] = new field_info(addUTF8(field_name), addUTF8(field_descriptor_str), field_access_flags, constantValueIndex);
    if (constantValueIndex != -1) {
      //Add a ConstantValue attribute to the field's attributes
      if (constantAttribute == -1) {
        constantAttribute = addUTF8("ConstantValue");
      }
      cf.fields[index].attributes[0].attribute_name_index = constantAttribute;
    }
  }

  /**
   * Exception classes are added to the pool before the method's name and descriptor. The Code
   * attribute is always attributes[0]; an Exceptions attribute, when there is a non-empty list, is
   * attributes[1]. A null or empty exceptions array passes null to method_info.
   */
  public void addMethod(String method_name, String method_descriptor_str, int method_access_flags, byte[] code, String exceptions[], int local_vars_size, int stack_size) {
    int index = cf.methods_count;
    cf.methods_count++;
    method_info[] old_methods = cf.methods;
    cf.methods = new method_info[cf.methods_count];
    if (index > 0) {
      //Copy the old methods to the new methods array
      System.arraycopy(old_methods, 0, cf.methods, 0, index);
    }
    //Add the exceptions to the constant pool
    int[] exceptionsArray = null;
    if ((exceptions != null) && (exceptions.length > 0)) {
      exceptionsArray = new int[exceptions.length];
      for (int i = 0; i < exceptions.length; i++) {
        exceptionsArray[i] = addClassRef(exceptions[i]);
      }
    }
    //Add the next method to the array
    cf.methods[index] = new method_info(addUTF8(method_name), addUTF8(method_descriptor_str), method_access_flags,
                                        code, exceptionsArray, local_vars_size, stack_size);
    if (codeAttribute == -1) {
      //Add a "Code" string constant to the constant pool
      codeAttribute = addUTF8("Code");
    }
    //Index for attribute_name_index when it needs to be set
    int iAttribute = 0;
    cf.methods[index].attributes[iAttribute].attribute_name_index = codeAttribute;
    if ((exceptions != null) && (exceptions.length > 0)) {
      if (exceptionsAttribute == -1) {
        //Add a "Exceptions" string constant to the constant pool
        exceptionsAttribute = addUTF8("Exceptions");
      }
      //Index for attribute_name_index when it needs to be set
      iAttribute++;
      cf.methods[index].attributes[iAttribute].attribute_name_index = exceptionsAttribute;
    }
  }

  //Version with default 5 local variables and default stack size of 10
  public void addMethod(String method_name, String method_descriptor_str, int method_access_flags, byte[] code, String exceptions[]) {
    addMethod(method_name, method_descriptor_str, method_access_flags, code, exceptions, 5, 10);
  }

  /**
   * Returns the index of a new empty slot at the end of the pool and keeps the array length equal
   * to constant_pool_count. For example, a count of 7 returns 7 and leaves a count and length of
   * 8. Each call copies the whole pool.
   */
  private int newConstantInfo() {
    int index = cf.constant_pool_count;
    cf.constant_pool_count++;
    cp_info[] old_constant_pool = cf.constant_pool;
    cf.constant_pool = new cp_info[cf.constant_pool_count];
    System.arraycopy(old_constant_pool, 0, cf.constant_pool, 0, index);
    return index;
  }

  /**
   * The ref's slot is reserved before its name-and-type entry, so with a pool count of 10, the
   * fieldref takes 10, the NameAndType 11, and any new name and descriptor strings 12 and 13.
   * class_index should already point to a class entry, such as one from addClassRef.
   */
  public int addFieldRef(int class_index, String name_str, String descriptor_str) {
    int returnIndex = newConstantInfo();
    constant_fieldref_info field = new constant_fieldref_info(class_index, addNameAndType(name_str, descriptor_str));
    cf.constant_pool[returnIndex] = field;
    return returnIndex;
  }

  public int addMethodRef(int class_index, String name_str, String descriptor_str) {
    int returnIndex = newConstantInfo();
    constant_methodref_info method = new constant_methodref_info(class_index, addNameAndType(name_str, descriptor_str));
    cf.constant_pool[returnIndex] = method;
    return returnIndex;
  }

  public int addInterfaceMethodRef(int class_index, String name_str, String descriptor_str) {
    int returnIndex = newConstantInfo();
    constant_interfaceref_info interfaceref = new constant_interfaceref_info(class_index, addNameAndType(name_str, descriptor_str));
    cf.constant_pool[returnIndex] = interfaceref;
    return returnIndex;
  }

  /**
   * Not deduplicated: each call adds a new NameAndType entry, even for a pair that is already
   * present.
   */
  public int addNameAndType(String name_str, String descriptor_str) {
    int returnIndex = newConstantInfo();
    constant_nameandtype_info nameandtype = new constant_nameandtype_info(addUTF8(name_str), addUTF8(descriptor_str));
    cf.constant_pool[returnIndex] = nameandtype;
    return returnIndex;
  }

  /**
   * The whole pool is scanned and the last matching class entry wins; 0 means no match, since slot
   * 0 never holds an entry. A new name costs two slots, its UTF8 and then its class entry.
   */
  public int addClassRef(String classname_str) {
    int returnIndex = 0;
    int name_index = addUTF8(classname_str);
    for (int i = 1; i < cf.constant_pool.length; i++) {
      if ((cf.constant_pool[i] != null) && (cf.constant_pool[i].tag == CP_CLASSREF)) {
        constant_class_info classinfo = (constant_class_info)cf.constant_pool[i];
        if (classinfo.name_index == name_index) {
          returnIndex = i;
        }
      }
    }
    //Create a reference if not found
    if (returnIndex == 0) {
      returnIndex = newConstantInfo();
      constant_class_info classInfoRef = new constant_class_info(name_index);
      cf.constant_pool[returnIndex] = classInfoRef;
    }
    return returnIndex;
  }

  public int addConstant(int constant_int) {
    int returnIndex = newConstantInfo();
    constant_integer_info integerinfo = new constant_integer_info(constant_int);
    cf.constant_pool[returnIndex] = integerinfo;
    return returnIndex;
  }

  /**
   * With a pool count of 5, the long goes at 5, slot 6 stays null, and the next entry gets 7; the
   * scans skip that null slot.
   */
  public int addConstant(long constant_long) {
    int returnIndex = newConstantInfo();
    constant_long_info longinfo = new constant_long_info(constant_long);
    cf.constant_pool[returnIndex] = longinfo;
    //Long constants take up two constant pool slots
    newConstantInfo();
    return returnIndex;
  }

  public int addConstant(float constant_float) {
    int returnIndex = newConstantInfo();
    constant_float_info floatinfo = new constant_float_info(constant_float);
    cf.constant_pool[returnIndex] = floatinfo;
    return returnIndex;
  }

  /**
   * The second slot is left null, as for long.
   */
  public int addConstant(double constant_double) {
    int returnIndex = newConstantInfo();
    constant_double_info doubleinfo = new constant_double_info(constant_double);
    cf.constant_pool[returnIndex] = doubleinfo;
    //Double constants take up two constant pool slots
    newConstantInfo();
    return returnIndex;
  }

  public int addConstant(String constant_string) {
    int returnIndex = newConstantInfo();
    constant_string_info stringinfo = new constant_string_info(addUTF8(constant_string));
    cf.constant_pool[returnIndex] = stringinfo;
    return returnIndex;
  }

  /**
   * Matching uses String.equals, so it is case-sensitive, and utf8_str must be non-null. The last
   * equal entry wins, and a new entry is added only when none is found.
   */
  public int addUTF8(String utf8_str) {
    int index = 0;
    for (int i = 1; i < cf.constant_pool.length; i++) {
      if ((cf.constant_pool[i] != null) && (cf.constant_pool[i].tag == CP_UTF8)) {
        constant_utf8_info utf8info = (constant_utf8_info)cf.constant_pool[i];
        if (utf8_str.equals(utf8info.name)) {
          index = i;
        }
      }
    }
    //Create a reference if not found
    if (index == 0) {
      index = newConstantInfo();
      constant_utf8_info utf8 = new constant_utf8_info(utf8_str);
      cf.constant_pool[index] = utf8;
    }
    return index;
  }

  /**
   * Rewrites the UTF8 text in place. Because addUTF8 shares equal strings, any other entry
   * pointing at the same UTF8 index changes too. The source file name uses the whole new name plus
   * ".java", so "a/B" gives "a/B.java". attributes[0] must be the SourceFile attribute, or the
   * cast throws ClassCastException.
   */
  public void changeClassName(String new_this_class_name) {
    constant_class_info classInfoRef = (constant_class_info)cf.constant_pool[cf.this_class];
    ((constant_utf8_info)cf.constant_pool[classInfoRef.name_index]).name = new String(new_this_class_name);
    int sourceIndex = ((sourcefile_attribute_info)cf.attributes[0]).source_file_index;
    ((constant_utf8_info)cf.constant_pool[sourceIndex]).name = new_this_class_name + ".java";
  }

  /**
   * Needs at least one interface and renames only interfaces[0], editing its shared UTF8 entry in
   * place.
   */
  public void changeInterfaceName(String new_interface_name) {
    //For interfaces, change this class entry to give interface name
    constant_class_info classInfoRef = (constant_class_info)cf.constant_pool[cf.interfaces[0]];
    ((constant_utf8_info)cf.constant_pool[classInfoRef.name_index]).name = new String(new_interface_name);
  }

  /**
   * The descriptor index is swapped, but the method name is changed by editing its UTF8 entry in
   * place, which also renames anything else sharing that string.
   */
  public void changeMethodName(int index, String newMethodName, int newDescriptorIndex) {
    index += interfaceMethodOffset;
    cf.methods[index].descriptor_index = newDescriptorIndex;
    //Change the name associated with the name index
    ((constant_utf8_info)cf.constant_pool[cf.methods[index].name_index]).name = new String(newMethodName);
  }

  /**
   * Unlike addUTF8, this always appends a new entry, even when an equal string exists. The tag is
   * set by hand because the no-argument constructor is used.
   */
  public int addMethodDescriptor(String newDescriptorString) {
    //Create a new constant pool entry for the new method descriptor
    //Index is the last constant pool entry
    int index = cf.constant_pool_count;
    cf.constant_pool_count++;
    cp_info[] old_constant_pool = cf.constant_pool;
    cf.constant_pool = new cp_info[cf.constant_pool_count];
    System.arraycopy(old_constant_pool, 0, cf.constant_pool, 0, index);
    //Overwrite the new entry with the new descriptor
    constant_utf8_info newConstant = new constant_utf8_info();
    cf.constant_pool[index] = newConstant;
    newConstant.tag = CP_UTF8;
    newConstant.name = new String(newDescriptorString);
    return index;
  }

  /**
   * Returns the text of any UTF8 entry; the query methods below also use it for class and method
   * names.
   */
  public String getMethodDescriptor(int index) {
    return ((constant_utf8_info)cf.constant_pool[index]).name;
  }

  /**
   * Lists every class entry in pool order, including this class, the super class, interfaces and
   * exception classes, with '/' turned into '.', so "java/lang/Object" gives "java.lang.Object".
   */
  public String[] getClassesReferenced() {
    Vector classNames = new Vector();
    for (int i = 1; i < cf.constant_pool.length; i++) {
      if ((cf.constant_pool[i] != null) && (cf.constant_pool[i].tag == CP_CLASSREF)) {
        constant_class_info classinfo = (constant_class_info)cf.constant_pool[i];
        String className = getMethodDescriptor(classinfo.name_index).replace('/','.');
        classNames.addElement(className);
      }
    }
    String[] returnValue = new String[classNames.size()];
    for (int i = 0; i < classNames.size(); i++) {
      returnValue[i] = (String)(classNames.elementAt(i));
    }
    return returnValue;
  }

  /**
   * Each entry is the class, method name and descriptor. For example, a ref to <init> with "()V"
   * on java/lang/Object gives "java.lang.Object.Object()V".
   */
  public String[] getMethodsReferenced() {
    Vector methodRefs = new Vector();
    for (int i = 1; i < cf.constant_pool.length; i++) {
      // Interface method refs are not listed.
      if ((cf.constant_pool[i] != null) && (cf.constant_pool[i].tag == CP_METHODREF)) {
        constant_methodref_info methodinfo = (constant_methodref_info)cf.constant_pool[i];
        constant_class_info classinfo = (constant_class_info)cf.constant_pool[methodinfo.class_index];
        String classname = getMethodDescriptor(classinfo.name_index).replace('/','.');
        constant_nameandtype_info nameandtype = (constant_nameandtype_info)cf.constant_pool[methodinfo.name_and_type_index];
        String methodname = getMethodDescriptor(nameandtype.name_index);

        //If it's the constructor then change methodname from <init> to name of the class
        if (methodname.equals("<init>")) {
          methodname = classname;
          int index = methodname.lastIndexOf('.');
          if (index != -1) {
            //Remove everything in front of the last .
            methodname = methodname.substring(index + 1);
          }
        }
        methodRefs.addElement(classname + "." + methodname + getMethodDescriptor(nameandtype.descriptor_index));
      }
    }
    String[] returnValue = new String[methodRefs.size()];
    for (int i = 0; i < methodRefs.size(); i++) {
      returnValue[i] = (String)(methodRefs.elementAt(i));
    }
    return returnValue;
  }

  public String getClassName() {
    constant_class_info classInfoRef = (constant_class_info)cf.constant_pool[cf.this_class];
    return getMethodDescriptor(classInfoRef.name_index).replace('/','.');
  }

  /**
   * Returns name plus descriptor for each method with ACC_PUBLIC set, in method order. A
   * constructor in a/b/Foo with "()V" gives "Foo()V".
   */
  public String[] getPublicMethods() {
    Vector publicMethods = new Vector();
    int numMethods = cf.methods_count;
    for (int i = 0; i < numMethods; i++) {
      //See if flags include ACC_PUBLIC
      if ((cf.methods[i].access_flags & ACC_PUBLIC) != 0) {
        String methodName = getMethodDescriptor(cf.methods[i].name_index);
        if (methodName.equals("<init>")) {
          methodName = getClassName();
          int index = methodName.lastIndexOf('.');
          if (index != -1) {
            //Remove everything in front of the last .
            methodName = methodName.substring(index + 1);
          }
        }
        String methodSig = getMethodDescriptor(cf.methods[i].descriptor_index);
        publicMethods.addElement(methodName + methodSig);
      }
    }
    String[] returnValue = new String[publicMethods.size()];
    for (int i = 0; i < publicMethods.size(); i++) {
      returnValue[i] = (String)(publicMethods.elementAt(i));
    }
    return returnValue;
  }

  /**
   * Reads a class template from a fixed path and prints its structure; main only runs this.
   */
  private static void test1() throws IOException {
    ClassFileEditor test = new ClassFileEditor("d:\\JavaExperiments\\BeanGObject\\listenerclass.tmplt");
    test.displayFile();
  }

  static public void main(String[] args) throws IOException {
    test1();
  }
}
