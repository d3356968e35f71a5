package com.fenreren.memoryinspector.parser;

import com.fenreren.memoryinspector.Defect;
import com.fenreren.memoryinspector.dialog.IProgressBarDialog;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.model.SorterManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.eclipse.swt.SWT;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * HeapDump reading.
 * 
 */

public class HeapDumpParser {

    /**
     * Path of the xsd schema file for a heapdump.
     */
    public static final String HEAP_XSD = "./xsd/heap.xsd";

    // Interned strings.
    private static final String Intern_Class = "class";
    private static final String Intern_Object = "object";
    private static final String Intern_Array = "array";
    private static final String Intern_StringLiteral = "stringLiteral";
    private static final String Intern_Field = "field";
    private static final String Intern_Name = "name";
    private static final String Intern_Id = "id";
    private static final String Intern_Superclass = "superclass";
    private static final String Intern_CreatedAt = "createdAt";
    private static final String Intern_Owner = "owner";
    private static final String Intern_Size = "size";
    private static final String Intern_Hashcode = "hashcode";
    private static final String Intern_CreatedInThread = "createdInThread";
    private static final String Intern_CreatedInMethod = "createdInMethod";
    private static final String Intern_Value = "value";
    private static final String Intern_Type = "type";
    /**
     * This marks instances outside the heap. read skips type conversion for them.
     */
    private static final String Unknown = "unknown";

    /**
     * This is the string type with the ';' already removed, so literals bind to a class of exactly
     * this name.
     */
    private static final String T_STRING = "Ljava/lang/String";
    /**
     * These codes appear in the type attribute of scalar fields and are mapped to names by
     * getSimpleTypeById.
     */
    private static final int T_UNKNOWN = -1;
    private static final int T_BOOLEAN = -4;
    private static final int T_CHAR = -5;
    private static final int T_FLOAT = -6;
    private static final int T_DOUBLE = -7;
    private static final int T_BYTE = -8;
    private static final int T_SHORT = -9;
    private static final int T_INT = -10;
    private static final int T_LONG = -11;
    private static final int T_VOID = -12;
    private static final int T_UBYTE = -13;
    private static final int T_ULONG = -14;
    private static final int T_UINT = -15;
    private static final int T_ADDR = -16;

    private DocumentBuilder builder;
    /**
     * This flag is cleared once validateSchema has built the validating builder, and again at the
     * start of each read. A failed load sets it, and read then returns null.
     */
    private boolean hasError = true; // hasError is true if document has
    // errors
    private Document document;
    /**
     * This stays null until a parse succeeds. createClassTypes and createObjectInstances check it.
     */
    private Element rootElement;
    /** <id, objectInstance>  */
    private HashMap<String, ObjectInstance> objectInstancesById;

    /**
     * The constructor.
     * 
     * @param xsdURL
     */
    public HeapDumpParser(URL xsdURL) {
        // If the schema cannot be loaded or the parser cannot be configured, an unchecked Defect
        // is thrown from here.
        validateSchema(xsdURL);
    }


    /**
     * Read heapdump.
     * 
     * @param heapdumpFile
     * @return HeapDump
     */
    public HeapDump read(File heapdumpFile, IProgressBarDialog progressDialog) {

        // First of all, launch the progress dialog
        progressDialog.open("Loading heap file " + heapdumpFile.getName(), (int) heapdumpFile.length());

        // A previous file's error does not stop this one from being read
        hasError = false;

        // Document initialization
        documentInitialization(heapdumpFile, progressDialog);
        // The progress dialog has already been opened when this returns null.
        if (hasError)
            return null;

        // Class type names set. Not intent to be kept in objects
        HashSet<String> classTypesNames = new HashSet<String>();
        // Object instance set. Not intent to be kept in objects
        HashSet<String> objectInstancesTypes = new HashSet<String>();

        // Create all classes types
        ClassType[] classes = createClassTypes();

        int classesLength = classes.length;

        // Bind superclass to featured classes types
        {
            // A superclass id that matches no class leaves the superclass null.
            int i = -1;
            while (++i < classesLength) {
                int superClassId = classes[i].getSuperClassId();
                ClassType sc = getClassTypeById(superClassId, classes);
                classes[i].setSuperClass(sc);
            }
        }

        // Create all object instances
        ObjectInstance[] objectInstances = createObjectInstances(classes);
        // The array holds all object elements first, then all array elements, then all string
        // literal elements, each group in document order. The linking passes below find an
        // instance by that same position, so this layout must not change before they run.
        int objectInstancesLength = objectInstances.length;

        // Set classes static fields and update classes types
        setClassTypeStaticFields(classes);

        // Set object instances fields and update object instances references
        setObjectInstancesFieldsAndReferences(objectInstances, classes);

        // Re-format all types
        {
            int i = -1;
            while (++i < objectInstancesLength) {
                ObjectInstance oi = objectInstances[i];
                // Format java type
                String typeName = oi.getType();

                //if not unknown type, we format the typeName
                if (!typeName.equals(Unknown)){

                    // Instances of type "unknown" lie outside the heap and are neither converted
                    // nor collected as types.
                    typeName = getJavaFormatClassTypeName(typeName);
                    oi.setType(typeName);
                    objectInstancesTypes.add(typeName);
                }

                {
                    // Re-format instance fields
                    ArrayList<Instance> instanceFields = oi.getFields();
                    for(Instance instance : instanceFields){
                        // Scalar types such as "int" or "unknown" start with a lowercase letter
                        // and pass through unchanged. Raw array element types such as "I" become
                        // "int". Instances of the heap are re-formatted once, in their own turn
                        // of this loop.
                        if (objectInstancesById.get(instance.getValue()) != instance) {
                            instance.setType(getJavaFormatClassTypeName(instance.getType()));
                        }
                    }
                }

                {
                    // Re-format referencing instances too
                    ArrayList<ObjectInstance> refs = oi.getReferences();
                    for(Instance instance : refs){
                        if (objectInstancesById.get(instance.getValue()) != instance) {
                            instance.setType(getJavaFormatClassTypeName(instance.getType()));
                        }
                    }
                }

                // Set up number of referenced instances
                int referencedInstancesCount = initReferencedInstancesCount(oi, new HashSet<ObjectInstance>());
                // Set count instances referenced by this... recursive function
                oi.setReferencedInstancesCount(referencedInstancesCount);
            }
        }

        // Sort object instances by ID
        SorterManager.sortObjectInstanceByID(objectInstances, SWT.DOWN);

        // Sort contained object instances by ID
        int classesNumber = -1;
        // Class names are converted to Java form only here. This comes after
        // bindClassTypeToInstance and getClassTypeByName have matched the raw descriptor names, so
        // moving it earlier would break both lookups.
        while (++classesNumber < classesLength) {
            ClassType c = classes[classesNumber];

            String classTypeName = c.getName();
            // Set class type name java format
            c.setName(getJavaFormatClassTypeName(classTypeName));

            // Add class type name to a list (not for instance)
            classTypesNames.add(c.getName());

            // Sort
            ArrayList<ObjectInstance> classTypeInstances = c.getObjectInstances();
            // The array copy exists only so that SorterManager can sort it. The list is then
            // rebuilt in sorted order.
            int classTypeInstancesSize = classTypeInstances.size();
            ObjectInstance[] classTypeInstancesTab = new ObjectInstance[classTypeInstancesSize];

            {
                int i = -1;
                while (++i < classTypeInstancesSize) {
                    classTypeInstancesTab[i] = classTypeInstances.get(i);
                }
            }

            SorterManager.sortObjectInstanceByID(classTypeInstancesTab, SWT.DOWN);

            classTypeInstances = new ArrayList<ObjectInstance>();

            int i = -1;
            while (++i < classTypeInstancesSize) {
                classTypeInstances.add(classTypeInstancesTab[i]);
            }

            c.setObjectInstances(classTypeInstances);
        }

        {
            // Recomputed distinct types, remove already described classtypes to take
            // only object instance types
            String[] classesTypesNamesA = classTypesNames.toArray(new String[0]);

            // After removal, only instance types that have no class element remain.
            int i = -1;
            int length = classesTypesNamesA.length;
            while (++i < length) {
                objectInstancesTypes.remove(classesTypesNamesA[i]);
            }
        }

        // Add virtual class types in classes tab for unknown types
        {
            // Each remaining type gets a class type with only a name. The array grows by one entry
            // per type.
            int i = -1;
            String[] objectInstancesTypesA = objectInstancesTypes.toArray(new String[0]);
            int length = objectInstancesTypesA.length;
            while (++i < length) {
                ClassType c = new ClassType();
                c.setName(objectInstancesTypesA[i]);
                ClassType[] classes2 = new ClassType[classesLength + 1];
                System.arraycopy(classes, 0, classes2, 0, classesLength);
                classes2[classesLength] = c;
                classes = classes2;
                classesLength = classes.length;
            }
        }

        // Sort class types by name
        SorterManager.sortClassTypeByName(classes, SWT.DOWN);

        HeapDump heapDump = new HeapDump(heapdumpFile, classes, objectInstances);
        return heapDump;
    }

    /**
     * @param xsdURL
     */
    private void validateSchema(URL xsdURL) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for validation against a W3C XML schema.
            dbf.setNamespaceAware(true);
            // Do not resolve external entities of the parsed documents
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = sf.newSchema(xsdURL);
            dbf.setSchema(schema);
            builder = dbf.newDocumentBuilder();
            hasError = false;

            // Creates an ErrorHandler to provide specific handling of the errors
            builder.setErrorHandler(new ErrorHandler() {

                @Override
                public void warning(SAXParseException exception) throws SAXException {
                    // Warnings are ignored.
                }

                /**
                 * Fatal errors are thrown.
                 */
                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                    // Rethrowing aborts the parse. documentInitialization catches the exception as
                    // a SAXException and marks the document as failed.
                    throw exception;
                }

                /**
                 * Non fatal are thrown.
                 */
                @Override
                public void error(SAXParseException exception) throws SAXException {
                    // Validation errors are also rethrown, so a dump that does not conform to the
                    // schema is rejected as a whole.
                    throw exception;
                }
            });
        } catch (SAXException e) {
            throw new Defect("Exception in validateSchema", e);
        } catch (ParserConfigurationException e) {
            throw new Defect("Exception in validateSchema", e);
        }
    }


    // Update the loading xml progress
    private void documentInitialization(File heapdumpFile,
            IProgressBarDialog progressDialog) {
        FileInputStream f = null;
        try {
            if (!hasError) {
                f = new FileInputStream(heapdumpFile);
                // Turn to DataInputStream that reads data from a FileInputStream
                DataInputStream in = new DataInputStream(f);

                // Turn to BufferedReader that reads text from a character-input
                // stream

                final BufferedReader curRead = new BufferedReader(new InputStreamReader(in));

                StringBuilder sbXML = new StringBuilder((int) heapdumpFile.length());
                String strLine;
                // readLine strips line terminators and "\n" is appended after each line, so CRLF
                // input ends up as LF. Progress counts only the characters of each line, so the
                // total stays a little under the file length.
                while ((strLine = curRead.readLine()) != null) {
                    // Append from a new line
                    sbXML.append(strLine).append("\n");

                    // Update the progressDialog
                    progressDialog.task(strLine.length());
                }

                String full = sbXML.toString();
                // Angle brackets inside method names would break XML parsing. For example,
                // "Foo::<init>()V" becomes "Foo::init()V". formatMethod therefore never sees the
                // brackets.
                full = full.replaceAll("<init>", "init");
                full = full.replaceAll("<clinit>", "clinit");
                // Each match is replaced by a single space.
                full = full.replaceAll("<!--.*\n*.*-->", " ");

                // Both reading and getBytes use the platform default charset, so the bytes the
                // parser receives are encoded the same way the file was decoded.
                ByteArrayInputStream bufferedStream = new ByteArrayInputStream(full.getBytes());

                // Parse and generate document.
                document = builder.parse(bufferedStream);
                rootElement = document.getDocumentElement();
            }

        } catch (SAXException e) {
            // Error generated during parsing
            hasError = true;
        } catch (IOException e) {
            // Error generated while reading the file
            hasError = true;
        } catch (Exception e) {
            // Any other failure, for example running out of memory while sizing the builder, also
            // leaves rootElement unset.
            hasError = true;
        } finally {

            try {
                // The reader and data stream only wrap f, so closing f releases the file.
                if (f != null) {
                    f.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private ClassType[] createClassTypes() {
        ClassType[] classesTab = null;

        if (rootElement != null) {
            // Find classes nodes
            NodeList classesNodes = rootElement.getElementsByTagName(Intern_Class);
            int classesNodesLength = classesNodes.getLength();

            classesTab = new ClassType[classesNodesLength];

            int i = -1;
            while (++i < classesNodesLength) {
                Node classNode = classesNodes.item(i);

                // Get class attributes
                NamedNodeMap attributes = classNode.getAttributes();
                Node name = attributes.getNamedItem(Intern_Name);
                Node id = attributes.getNamedItem(Intern_Id);
                Node superClass = attributes.getNamedItem(Intern_Superclass);

                // Extract class Attributes information
                String classNodeName = name.getNodeValue();

                // Exception: Classnames ends with ; => need to be removed
                classNodeName = deleteSemiColon(classNodeName);

                // A non-numeric id throws NumberFormatException, and read does not catch it.
                int classNodeId = Integer.parseInt(id.getNodeValue());

                // Superclass can be null (superClass ='0' for Object type)
                int classNodeSuperClassId = 0;
                // A missing superclass attribute leaves id 0. getClassTypeById then returns null
                // unless some class has id 0.
                if (superClass != null) {
                    classNodeSuperClassId = Integer.parseInt(superClass.getNodeValue());
                }

                // Build the class
                ClassType classType = new ClassType();
                classType.setName(classNodeName);
                classType.setId(classNodeId);
                classType.setSuperClassId(classNodeSuperClassId);

                // Save the type
                classesTab[i] = classType;
            }
        }
        return classesTab;
    }

    private ObjectInstance[] createObjectInstances(ClassType[] classTypes) {
        ObjectInstance[] array = null;

        if (rootElement != null) {

            // Find Object Nodes (instances)
            NodeList objectsNodes = rootElement.getElementsByTagName(Intern_Object);
            // Find Array Nodes (instances)
            NodeList arraysNodes = rootElement.getElementsByTagName(Intern_Array);
            // Find StringLiteral Nodes (instances)
            NodeList stringLiteralNodes = rootElement.getElementsByTagName(Intern_StringLiteral);

            int nbObject = objectsNodes.getLength();
            int nbArray = arraysNodes.getLength();
            int nbStringLiteral = stringLiteralNodes.getLength();

            array = new ObjectInstance[nbObject + nbArray + nbStringLiteral];

            // All objects
            {
                int i = -1;
                while (++i < nbObject) {

                    Node objectNodeNode = objectsNodes.item(i);

                    // Get object attributes
                    NamedNodeMap attributes = objectNodeNode.getAttributes();
                    Node id = attributes.getNamedItem(Intern_Id);
                    Node type = attributes.getNamedItem(Intern_Class);
                    Node createdAt = attributes.getNamedItem(Intern_CreatedAt);
                    Node createdInThread = attributes.getNamedItem(Intern_CreatedInThread);
                    Node createdInMethod = attributes.getNamedItem(Intern_CreatedInMethod);
                    Node owner = attributes.getNamedItem(Intern_Owner);
                    Node size = attributes.getNamedItem(Intern_Size);
                    Node hashcode = attributes.getNamedItem(Intern_Hashcode);

                    // Extract class attribute information
                    String nodeId = "#" + id.getNodeValue();
                    // Object class attributes get an "L" prefix and arrays do not, because array
                    // types already start with '['. For example, "java/lang/Object;" becomes
                    // "Ljava/lang/Object". Binding below only succeeds if class element names use
                    // the same form.
                    String nodeType = "L" + type.getNodeValue();
                    // Exception: Classnames ends with ; => need to be removed
                    nodeType = deleteSemiColon(nodeType);

                    ObjectInstance objectInstance = new ObjectInstance();
                    objectInstance.setType(nodeType);
                    objectInstance.setValue(nodeId);

                    // CreatedAt attribute is optional
                    if (createdAt != null) {
                        int createdAtBci = Integer.parseInt(createdAt.getNodeValue());
                        objectInstance.setCreateAt(createdAtBci);
                    }

                    // createdInThread
                    if (createdInThread != null) {
                        objectInstance.setCreatedInThread(createdInThread.getNodeValue());
                    }

                    // createdInMethod
                    if (createdInMethod != null) {
                        // Extract method
                        String methodString = createdInMethod.getNodeValue();
                        methodString = formatMethod(methodString);

                        objectInstance.setCreatedInMethod(methodString);
                    }

                    // owner
                    if (owner != null) {
                        int ownerID = Integer.parseInt(owner.getNodeValue());
                        objectInstance.setOwner(ownerID);
                    }

                    // size
                    if (size != null) {
                        int size1 = Integer.parseInt(size.getNodeValue());
                        objectInstance.setSize(size1);
                    }

                    // hashcode
                    if (hashcode != null) {
                        // Only object elements carry a hashcode; arrays do not.
                        int hashcodeValue = Integer.parseInt(hashcode.getNodeValue());
                        objectInstance.setHashcode(hashcodeValue);
                    }

                    // Store the instance
                    array[i] = objectInstance;

                    // Find type
                    bindClassTypeToInstance(objectInstance, classTypes);
                }
            }

            // All arrays
            {
                int i = -1;
                while (++i < nbArray) {
                    Node arrayNode = arraysNodes.item(i);

                    // Get object attributes
                    NamedNodeMap attributes = arrayNode.getAttributes();

                    Node id = attributes.getNamedItem(Intern_Id);
                    Node type = attributes.getNamedItem(Intern_Class);
                    Node createdAt = attributes.getNamedItem(Intern_CreatedAt);
                    Node createdInThread = attributes.getNamedItem(Intern_CreatedInThread);
                    Node createdInMethod = attributes.getNamedItem(Intern_CreatedInMethod);
                    Node owner = attributes.getNamedItem(Intern_Owner);
                    Node size = attributes.getNamedItem(Intern_Size);

                    // Extract class Attributes information
                    String nodeId = "#" + id.getNodeValue();
                    String nodeType = type.getNodeValue();
                    // Exception: Classnames ends with ; => need to be removed
                    nodeType = deleteSemiColon(nodeType);

                    ObjectInstance objectInstance = new ObjectInstance();
                    objectInstance.setType(nodeType);
                    objectInstance.setValue(nodeId);

                    // CreatedAt attribute is optional
                    if (createdAt != null) {
                        int createdAtBci = Integer.parseInt(createdAt.getNodeValue());
                        objectInstance.setCreateAt(createdAtBci);
                    }

                    if (createdInThread != null) {
                        // createdInThread
                        objectInstance.setCreatedInThread(createdInThread.getNodeValue());
                    }

                    if (createdInMethod != null) {
                        // createdInMethod
                        // Extract method
                        String methodString = createdInMethod.getNodeValue();
                        methodString = formatMethod(methodString);

                        objectInstance.setCreatedInMethod(methodString);
                    }

                    // owner
                    if (owner != null) {
                        int ownerID = Integer.parseInt(owner.getNodeValue());
                        objectInstance.setOwner(ownerID);
                    }

                    // size
                    if (size != null) {
                        int size1 = Integer.parseInt(size.getNodeValue());
                        objectInstance.setSize(size1);
                    }

                    // Store the instance after the objects
                    array[nbObject + i] = objectInstance;

                    // Find type
                    bindClassTypeToInstance(objectInstance, classTypes);
                }
            }

            // All StringLiteral
            {
                int iStringLiteral = -1;
                while (++iStringLiteral < nbStringLiteral) {
                    Node stringLiteralNode = stringLiteralNodes.item(iStringLiteral);

                    // Get object attributes
                    NamedNodeMap attributes = stringLiteralNode.getAttributes();

                    Node id = attributes.getNamedItem(Intern_Id);

                    // Extract class Attributes information
                    String nodeId = "#" + id.getNodeValue();
                    // The type has no trailing ';', which matches the form that class names have
                    // after deleteSemiColon.
                    String nodeType = T_STRING;

                    ObjectInstance objectInstance = new ObjectInstance();
                    objectInstance.setType(nodeType);
                    objectInstance.setValue(nodeId);

                    // Store the instance after the objects and arrays
                    array[nbObject + nbArray + iStringLiteral] = objectInstance;

                    // Find type
                    bindClassTypeToInstance(objectInstance, classTypes);
                }
            }
        } else {
            // With no parsed root, the result is empty and the id map is empty.
            array = new ObjectInstance[0];
        }

        {
            // The keys carry the "#" prefix, for example id "42" becomes "#42". If two elements
            // share an id, the later one wins in the map, and string literals come last. Both
            // entries still stay in the array.
            HashMap<String, ObjectInstance> objectInstancesByIdMap = new HashMap<String, ObjectInstance>();
            for (ObjectInstance oi : array) {
                objectInstancesByIdMap.put(oi.getValue(), oi);
            }
            this.objectInstancesById = objectInstancesByIdMap;
        }

        return array;
    }

    private void bindClassTypeToInstance(ObjectInstance objectInstance, ClassType[] classTypes) {
        if (classTypes != null) {
            int i = -1;
            while (++i < classTypes.length) {
                // The comparison is an exact match against the raw class name, taken before any
                // conversion to Java form. The first match wins. An instance with no match keeps a
                // null class type.
                if (objectInstance.getType().equals(classTypes[i].getName())) {
                    // BECAREFUL CIRCULAR REFERENCES (object => klass => object)
                    classTypes[i].getObjectInstances().add(objectInstance);
                    objectInstance.setClassType(classTypes[i]);
                    return;
                }
            }
        }
    }

    /**
     * Parse the class field and add them in the class list.
     * 
     * @param classes Class type array
     */
    private void setClassTypeStaticFields(ClassType[] classes) {
        if (rootElement != null) {
            // Find classes nodes
            NodeList classesNodes = rootElement.getElementsByTagName(Intern_Class);
            int classesNodesLength = classesNodes.getLength();

            int classNodesCount = -1;
            while (++classNodesCount < classesNodesLength) {
                Node classNodeNode = classesNodes.item(classNodesCount);

                // Get all fields of the nodeClass
                NodeList classFieldsNodes = ((Element) classNodeNode).getElementsByTagName(Intern_Field);
                int classFieldsNodesLength = classFieldsNodes.getLength();

                int fieldNodesCount = -1;
                while (++fieldNodesCount < classFieldsNodesLength) {
                    Node fieldNode = classFieldsNodes.item(fieldNodesCount);

                    // Get field attributes
                    NamedNodeMap attributes = fieldNode.getAttributes();
                    Node name = attributes.getNamedItem(Intern_Name);
                    Node id = attributes.getNamedItem(Intern_Id);
                    Node value = attributes.getNamedItem(Intern_Value);
                    Node type = attributes.getNamedItem(Intern_Type);

                    // Extract field Attributes information
                    if (id != null) {
                        // Id !=0 , instancied fields (point on instance)
                        Instance instance = getObjectInstanceById(id.getNodeValue());
                        if (instance == null) {
                            // The referenced instance is not in the heap, create an instance of unknown type
                            instance = newOutsideHeapInstance(id.getNodeValue());
                        } else {
                            // Add information on instance: name of referencing field,
                            // and its ClassType
                            ((ObjectInstance) instance).getClassTypeReferences().add(classes[classNodesCount]);
                            ((ObjectInstance) instance).getClassTypeReferencesNames().add(name.getNodeValue());
                        }

                        classes[classNodesCount].getStaticFields().add(instance);
                        classes[classNodesCount].getStaticFieldsNames().add(name.getNodeValue());
                    } else if (value != null) {
                        // Value !=null, scalar fields(scalar value)
                        Instance instance = new Instance();
                        // Bind the type with uncompressed values
                        int typeId = Integer.parseInt(type.getNodeValue());
                        instance.setType(getSimpleTypeById(typeId));
                        instance.setValue(value.getNodeValue());
                        classes[classNodesCount].getStaticFields().add(instance);
                        classes[classNodesCount].getStaticFieldsNames().add(name.getNodeValue());
                    }
                }
            }
        }
    }

    private ObjectInstance newOutsideHeapInstance(String id) {
        ObjectInstance instance = new ObjectInstance();
        instance.setType(Unknown);
        String value;
        // A zero or null id keeps its text without "#", so it cannot collide with heap ids in the
        // map.
        if (Instance.isZeroOrNullValue(id)) {
            value = id;
        } else {
            value = "#" + id;
        }
        instance.setValue(value);
        return instance;
    }

    /**
     * Set the fields of the objects instances.
     * 
     * @param objectInstances Object instances array
     * @param classes Class type array
     */
    private void setObjectInstancesFieldsAndReferences(ObjectInstance[] objectInstances, ClassType[] classes) {
        // Find all objects fields
        NodeList objectsNodes = rootElement.getElementsByTagName(Intern_Object);
        int objectsNodesLength = objectsNodes.getLength();
        {

            int objectInstancesCount = -1;
            while (++objectInstancesCount < objectsNodesLength) {
                Node objectNode = objectsNodes.item(objectInstancesCount);

                // Get all fields of the node object instance
                NodeList objectFieldsNodes = ((Element) objectNode).getElementsByTagName(Intern_Field);
                int objectFieldsNodesLength = objectFieldsNodes.getLength();

                int fieldNodesCount = -1;
                while (++fieldNodesCount < objectFieldsNodesLength) {
                    Node fieldNode = objectFieldsNodes.item(fieldNodesCount);

                    // Get all field nodes attributes
                    NamedNodeMap attributes = fieldNode.getAttributes();
                    Node name = attributes.getNamedItem(Intern_Name);
                    Node id = attributes.getNamedItem(Intern_Id);
                    Node value = attributes.getNamedItem(Intern_Value);
                    Node type = attributes.getNamedItem(Intern_Type);

                    // Extract field Attributes information
                    if (id != null) {
                        // Id !=0 , instanciated fields (instancied value)
                        String idValue = id.getNodeValue();
                        Instance field = getObjectInstanceById(idValue);

                        if (field == null) {
                            // The referenced instance is not in the heap, create a
                            // fake instance of unknown type
                            field = newOutsideHeapInstance(idValue);
                        } else {
                            // Add information on instance: referencing object
                            // and name of referencing field
                            ((ObjectInstance) field).getReferences().add(objectInstances[objectInstancesCount]);
                            ((ObjectInstance) field).getRefsFieldsNames().add(name.getNodeValue());
                        }

                        // Add instance fields
                        objectInstances[objectInstancesCount].getFields().add(field);
                        objectInstances[objectInstancesCount].getFieldsNames().add(name.getNodeValue());
                    } else if (value != null) {
                        // Value !=null, scalar fields (scalar value)
                        Instance field = new Instance();
                        // Bind the type with uncompressed values
                        int typeId = Integer.parseInt(type.getNodeValue());
                        String simpleType = getSimpleTypeById(typeId);
                        field.setType(simpleType);
                        field.setValue(value.getNodeValue());
                        objectInstances[objectInstancesCount].getFields().add(field);
                        objectInstances[objectInstancesCount].getFieldsNames().add(name.getNodeValue());
                    }
                }
            }

        }
        // Find all arrays elements
        NodeList arraysNodes = rootElement.getElementsByTagName(Intern_Array);
        int arraysNodesLength = arraysNodes.getLength();
        // All arrays
        {
            int arrayNodesCount = -1;
            while (++arrayNodesCount < arraysNodesLength) {
                Node arrayNode = arraysNodes.item(arrayNodesCount);

                // Get array elements (String of references)
                String fields = arrayNode.getTextContent();

                // An array with no text content gets no elements at all.
                if (fields == null || fields.length() <= 0) {
                    continue; // end the current loop
                }

                // Get the relevant object instance
                ObjectInstance oi = objectInstances[objectsNodesLength + arrayNodesCount];

                String oiType = oi.getType();
                // For example, "[Ljava/lang/Object" gives "Ljava/lang/Object", "[[I" gives "[I",
                // and "[I" gives "I". The last one is a scalar element type and is converted to
                // "int" later in read.
                String oiArrayElementsType = oiType.substring(1); // strip the leading [ to get the elements type

                // Get all elements of the array
                String[] references = fields.split(" ");

                int referenceCount = -1;
                while (++referenceCount < references.length) {
                    Instance instance = null;

                    if (oiArrayElementsType.startsWith("[") || oiArrayElementsType.startsWith("L")) {
                        // Array of references
                        instance = getObjectInstanceById(references[referenceCount]);
                        if (instance != null) {
                            // Add to refs of the referenced object
                            ((ObjectInstance) instance).getReferences().add(objectInstances[objectsNodesLength + arrayNodesCount]);
                            ((ObjectInstance) instance).getRefsFieldsNames().add("[" + referenceCount + "]");
                        } else {
                            // The reference is null create a fake instance
                            instance = new ObjectInstance();
                            // Classes still carry raw descriptor names at this point, so the raw
                            // element type is used for the lookup. If no class has that name, the
                            // type becomes "unknown".
                            ClassType arrayType = getClassTypeByName(oiArrayElementsType, classes);
                            String arrayTypeName = (arrayType == null) ? Unknown : arrayType.getName();
                            instance.setType(arrayTypeName);
                            instance.setValue("null");
                        }
                    } else {
                        // Array of scalars
                        instance = new Instance();
                        instance.setType(oiArrayElementsType);
                        instance.setValue(references[referenceCount]);
                    }

                    // Add element to the ObjectInstance of the array
                    objectInstances[objectsNodesLength + arrayNodesCount].getFields().add(instance);
                    objectInstances[objectsNodesLength + arrayNodesCount].getFieldsNames().add("[" + referenceCount + "]");
                }
            }
        }

        // All StringLiteral
        {
            // Find all string literals
            NodeList stringLiteralNodes = rootElement.getElementsByTagName(Intern_StringLiteral);
            int stringLiteralNodesLength = stringLiteralNodes.getLength();

            int stringLiteralNodesCount = -1;
            while (++stringLiteralNodesCount < stringLiteralNodesLength) {
                Node stringLiteralNode = stringLiteralNodes.item(stringLiteralNodesCount);

                // Get all fields of the node stringLiteral instance
                NodeList stringLiteralFieldsNodes = ((Element) stringLiteralNode).getElementsByTagName(Intern_Field);
                int stringLiteralFieldsnodesLength = stringLiteralFieldsNodes.getLength();

                int fieldNodesCount = -1;
                while (++fieldNodesCount < stringLiteralFieldsnodesLength) {
                    Node fieldNode = stringLiteralFieldsNodes.item(fieldNodesCount);

                    // Get all field nodes attributes
                    NamedNodeMap attributes = fieldNode.getAttributes();
                    Node name = attributes.getNamedItem(Intern_Name);
                    Node id = attributes.getNamedItem(Intern_Id);
                    Node value = attributes.getNamedItem(Intern_Value);
                    Node type = attributes.getNamedItem(Intern_Type);

                    // Extract field Attributes information
                    if (id != null) {
                        // Id !=0 , instanciated fields (point on instance)
                        Instance field = getObjectInstanceById(id.getNodeValue());
                        // Unlike object and static fields, an unresolved id here becomes a "null"
                        // placeholder and the id itself is dropped.
                        if (field == null) {
                            // The referenced instance is not in the heap, create a
                            // null instance of unknown type
                            field = new ObjectInstance();
                            field.setType(Unknown);
                            field.setValue("null");
                        } else {
                            // Add information on instance: referencing object
                            // and name of referencing field
                            ((ObjectInstance) field).getReferences().add(objectInstances[objectsNodesLength + arraysNodesLength + stringLiteralNodesCount]);
                            ((ObjectInstance) field).getRefsFieldsNames().add(name.getNodeValue());
                        }

                        // Add instance field
                        objectInstances[objectsNodesLength + arraysNodesLength + stringLiteralNodesCount].getFields().add(field);
                        objectInstances[objectsNodesLength + arraysNodesLength + stringLiteralNodesCount].getFieldsNames().add(
                                name.getNodeValue());
                    } else if (value != null) {
                        // Value !=null, scalar fields(scalar value)
                        Instance field = new Instance();
                        // Bind the type with uncompressed values
                        int typeId = Integer.parseInt(type.getNodeValue());
                        String simpleType = getSimpleTypeById(typeId);
                        field.setType(simpleType);
                        field.setValue(value.getNodeValue());
                        objectInstances[objectsNodesLength + arraysNodesLength + stringLiteralNodesCount].getFields().add(field);
                        objectInstances[objectsNodesLength + arraysNodesLength + stringLiteralNodesCount].getFieldsNames().add(
                                name.getNodeValue());
                    }
                }
            }
        }
    }

    private ObjectInstance getObjectInstanceById(String id) {
        // The "#" prefix matches the keys built in createObjectInstances.
        id = "#" + id;
        ObjectInstance o = objectInstancesById.get(id);
        return o;
    }

    // Uncompress basic type
    private String getSimpleTypeById(int id) {
        // A code not listed here yields a null type.
        String type;
        switch (id) {
            case T_UNKNOWN:
                type= Unknown;
                break;
            case T_BOOLEAN:
                type = "boolean";
                break;
            case T_CHAR:
                type = "char";
                break;
            case T_FLOAT:
                type = "float";
                break;
            case T_DOUBLE:
                type = "double";
                break;
            case T_BYTE:
                type = "byte";
                break;
            case T_SHORT:
                type = "short";
                break;
            case T_INT:
                type = "int";
                break;
            case T_LONG:
                type = "long";
                break;
            case T_VOID:
                type = "void";
                break;
            case T_UBYTE:
                type = "ubyte";
                break;
            case T_ULONG:
                type = "ulong";
                break;
            case T_UINT:
                type = "uint";
                break;
            case T_ADDR:
                type = "addr";
                break;
            default:
                type = null;
        }

        return type;
    }

    // Return class Type by id, found by simple traversal
    // A tree structure might
    // be considered in order to optimize the search
    public ClassType getClassTypeById(int id, ClassType[] cls) {

        // This is a linear search, and the first class with the id wins. It returns null when no
        // class matches.
        int i = -1;
        while (++i < cls.length) {
            if (cls[i].getId() == id) {
                return cls[i];
            }
        }

        return null;
    }

    // Return class Type by name, found by simple traversal
    // A tree structure might
    // be considered in order to optimize the search
    public ClassType getClassTypeByName(String name, ClassType[] cls) {
        int i = -1;
        while (++i < cls.length) {
            if (cls[i].getName().equals(name)) {
                return cls[i];
            }
        }

        return null;
    }

    // Exception: Classnames ends with ; => need to be removed
    public String deleteSemiColon(String nodeType) {

        // Only one trailing ';' is removed. For example, "Ljava/lang/String;" becomes
        // "Ljava/lang/String".
        if (nodeType.endsWith(";")) {
            nodeType = nodeType.substring(0, nodeType.length() - 1);
        }

        return nodeType;
    }

    public String getJavaFormatClassTypeName(String nodeType) {

        String javaFormatName = nodeType;

        // How many times this type is used ?
        int openedBrackets = 0;
        String openedBracket = String.valueOf('[');
        while (javaFormatName.startsWith(openedBracket)) {
            // Remove first character
            javaFormatName = javaFormatName.substring(1);
            ++openedBrackets;
        }

        // Only the first character after the brackets is examined, so the input must be in
        // descriptor form. An empty string, or one made only of '[', throws
        // StringIndexOutOfBoundsException. For example, "[[Ljava/lang/String" becomes
        // "java.lang.String[][]" and "[I" becomes "int[]".
        char firstChar = javaFormatName.charAt(0);
        if (firstChar == 'L') {
            // Remove L!
            javaFormatName = javaFormatName.substring(1);
        } else if (firstChar == 'Z') {
            // Remove Z => boolean
            javaFormatName = "boolean";
        } else if (firstChar == 'C') {
            // Remove C => char
            javaFormatName = "char";
        } else if (firstChar == 'B') {
            // Remove B => byte
            javaFormatName = "byte";
        } else if (firstChar == 'S') {
            // Remove S => short
            javaFormatName = "short";
        } else if (firstChar == 'I') {
            // Remove I => int
            javaFormatName = "int";
        } else if (firstChar == 'F') {
            // Remove F => float
            javaFormatName = "float";
        } else if (firstChar == 'D') {
            // Remove D => double
            javaFormatName = "double";
        } else if (firstChar == 'J') {
            // Remove J => long
            javaFormatName = "long";
        }

        // Replace "/" with "."
        String[] split = javaFormatName.split("/");

        javaFormatName = "";

        {
            int i = -1;
            while (++i < split.length) {
                javaFormatName += i == 0 ? split[i] : "." + split[i];
            }
        }

        // Add the array brackets
        while (openedBrackets-- > 0) {
            javaFormatName += "[]";
        }
        return javaFormatName;
    }

    public String formatArguments(String args) {

        // How many times this type is used ?
        int openedBrackets = 0;
        String openedBracket = String.valueOf('[');
        while (args.startsWith(openedBracket)) {
            // Remove first character
            args = args.substring(1);
            ++openedBrackets;
        }

        String typeToParse = "";

        // For example, "ILjava/lang/String;[B" gives "int, java.lang.String, byte[]". Each
        // recursion consumes one argument. An unrecognised first character contributes empty text.
        char firstChar = args.charAt(0);

        if (firstChar == 'L') {
            // reference => class name
            int semicolonIndex = args.indexOf(";");
            typeToParse = args.substring(1, semicolonIndex);
            // replace "/" with "."
            typeToParse = typeToParse.replaceAll("/", ".");

            // Add the array brackets
            while (openedBrackets-- > 0) {
                typeToParse += "[]";
            }

            // The remaining text starts right after the ';' that ends this reference type.
            if (semicolonIndex + 1 < args.length()) {
                // for multiple arguments, process recursively
                String restOfArgs = args.substring(semicolonIndex + 1);
                typeToParse += ", " + formatArguments(restOfArgs); //$NON-NLS-1$
            }

            return typeToParse;
        } else if (firstChar == 'Z') {
            typeToParse = "boolean";
        } else if (firstChar == 'C') {
            typeToParse = "char";
        } else if (firstChar == 'B') {
            typeToParse = "byte";
        } else if (firstChar == 'S') {
            typeToParse = "short";
        } else if (firstChar == 'I') {
            typeToParse = "int";
        } else if (firstChar == 'F') {
            typeToParse = "float";
        } else if (firstChar == 'D') {
            typeToParse = "double";
        } else if (firstChar == 'J') {
            typeToParse = "long";
        }

        // Add the array brackets
        while (openedBrackets-- > 0) {
            typeToParse += "[]";
        }

        // After a primitive, the rest starts at the next character. Any array prefix has already
        // been stripped from args.
        if (args.length() > 1) {
            // for multiple arguments, process recursively
            String restOfArgs = args.substring(1);
            typeToParse += ", " + formatArguments(restOfArgs); //$NON-NLS-1$
        }

        return typeToParse;
    }

    public String formatMethod(String nodeType) {

        // Extract class, method, arguments and return type from nodeType
        // Expected form: class::name(arguments)returnType+offset

        String method = nodeType;
        // The text must contain "::". For example, "Lcom/x/Foo::bar(I)V+12" gives
        // "com.x.Foo.bar(int) : void".
        String[] split = method.split("::");
        String methodClass = split[0];
        // Reformat java class type
        methodClass = getJavaFormatClassTypeName(methodClass);

        String methodString = split[1];

        // Cut method into several parts
        int indexFirstOpenedParentheses = methodString.indexOf('(');
        // Without ')' this becomes 0. Without '(', the two substrings below throw, leaving an
        // empty name and "()".
        int indexLastClosedParentheses = methodString.indexOf(')') + 1;

        String mName = null;
        try {
            mName = methodString.substring(0, indexFirstOpenedParentheses);
        } catch (Exception e) {
            mName = "";
        }

        String arguments = null;
        try {
            arguments = methodString.substring(indexFirstOpenedParentheses, indexLastClosedParentheses);
        } catch (Exception e) {
            arguments = "()";
        }

        if (!arguments.equals("()")) //$NON-NLS-1$
        {

            arguments = arguments.substring(1, arguments.indexOf(')'));
            // format argument for method
            arguments = formatArguments(arguments);
            // add parentheses
            arguments = "(" + arguments + ")"; //$NON-NLS-1$//$NON-NLS-2$
        }

        String returnType = methodString.substring(indexLastClosedParentheses);
        // A '+' must follow the return type, otherwise substring throws. Everything from the '+'
        // onward is dropped.
        returnType = returnType.substring(0, returnType.indexOf('+'));
        // Exception: Classnames ends with ; => need to be removed
        returnType = deleteSemiColon(returnType);

        if (returnType.equals("V")) //$NON-NLS-1$
        {
            returnType = "void"; //$NON-NLS-1$
        } else {
            returnType = getJavaFormatClassTypeName(returnType);
        }

        // Build the method name
        method = methodClass + "." + mName + arguments + " : " + returnType; //$NON-NLS-1$

        return method;
    }

    /**
     * Count the number of instances referenced by the specified instance.
     * 
     * @param instance instance to treat
     * @param instancesAlreadyCounted
     * @return the number of instances referenced by the specified instance
     */
    public Integer initReferencedInstancesCount(ObjectInstance instance, HashSet<ObjectInstance> instancesAlreadyCounted) {
        // Update references set
        if (!instancesAlreadyCounted.contains(instance)) {
            // The starting instance is put in the set first, so a cycle back to it is never
            // counted. For example, A -> B -> A counts 1 for A.
            instancesAlreadyCounted.add(instance);
        }

        // Count instances referenced through the static fields of the class type
        int refCount = 0;

        {
            if (instance.getClassType() != null) {
                ArrayList<Instance> staticFields = instance.getClassType().getStaticFields();
                int nbStaticFieldsSize = staticFields.size();

                int i = -1;
                while (++i < nbStaticFieldsSize) {
                    Instance field = staticFields.get(i);
                    // Each newly reached heap instance counts once and is then expanded
                    // recursively. The recursion depth equals the longest chain of newly reached
                    // instances.
                    if (field.isHeapObjectInstance() && !instancesAlreadyCounted.contains(field)) {
                        refCount++;
                        instancesAlreadyCounted.add((ObjectInstance) field);
                        refCount += initReferencedInstancesCount((ObjectInstance) field, instancesAlreadyCounted);
                    }
                }
            }
        }

        {
            ArrayList<Instance> fields = instance.getFields();
            int nbfieldsSize = fields.size();

            int i = -1;
            while (++i < nbfieldsSize) {
                Instance field = fields.get(i);
                if (field.isHeapObjectInstance() && !instancesAlreadyCounted.contains(field)) {
                    refCount++;
                    instancesAlreadyCounted.add((ObjectInstance) field);
                    refCount += initReferencedInstancesCount((ObjectInstance) field, instancesAlreadyCounted);
                }
            }
        }

        return refCount;
    }

}
