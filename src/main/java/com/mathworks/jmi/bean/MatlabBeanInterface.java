package com.mathworks.jmi.bean;

import com.mathworks.jmi.Support;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * MatlabBeanInterface
 * Exposes the properties, events and methods of a bean type and keeps
 * track of the instances created from it.
 */
public class MatlabBeanInterface {

    public final static int INVALID_CALLBACK = - 1;

	/**
	 * Maps an Integer id to the BeanWrapper of that bean instance.
	 */
	private static Hashtable sBeanInstances = new Hashtable();

	/**
	 * Maps each bean to its BeanFinalizeNotifier. The keys are weak, so an entry drops once its
	 * bean is no longer referenced elsewhere.
	 */
	private static WeakHashMap sBeanFinalizers = new WeakHashMap();

	private static Class sComponentClass;
	private static Class sContainerClass;
	private static Class sWindowClass;
	private static Class sObjectClass;

    private BeanFileData fBeanFileData;
	private BeanInfo fBeanInfo;

	// Properties of bean (fNumProps=0 if fPropDescriptors == null)
	private String fDir, fName; 
	private PropertyDescriptor[] fPropDescriptors;
	private EventSetDescriptor[] fEventDescriptors;
	private MethodDescriptor[] fMethodDescriptors;
	private HGpropertyDescriptor[] fHgPropDescriptors;

	private int fNumProps;//number o properties
	private int fNumCallbacks;
	private int[] fCallbackOffsets;

	private Class[] fListenerClasses = new Class[0];

	private EventServer fEventServer;

	private static MatlabBeanInterface classHolder;

	static {
		try {
			// The AWT classes are loaded only when AWT is in use; otherwise they stay null.
			if (Support.useAWT()) {
				sComponentClass = Class.forName("java.awt.Component");
				sContainerClass = Class.forName("java.awt.Container");
				sWindowClass = Class.forName("java.awt.Window");
			}
			sObjectClass = Class.forName("java.lang.Object");
			classHolder = new MatlabBeanInterface();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private MatlabBeanInterface() {
    }

//-----------------------------------------------------------------------------

	private void sortPropDescriptors(PropertyDescriptor[] descriptors) {
		// If any of the descriptors have the "SortKey" value set
		// we will, move them into alphabetical order in the
		// descriptor array.  Only those descriptors with the
		// value set will be affected

		// The following two value will be needed regardless
		String sortKey;
		int numDescriptors = descriptors.length, i;

		// Tentative vector to hold the sorted descriptors
		Vector sorted = new Vector();

		// Insertion into sorted: a descriptor with a SortKey goes before the first already-placed
		// descriptor whose key is greater, and one without a key is appended. Keys b, none, a give
		// a, b, none. Equal keys keep their input order because the comparison is strict.
		for (int j = 0; j < numDescriptors; j++) {
			boolean inserted = false;
			// Find out if this item needs to be moved
			sortKey = (String) (descriptors[j].getValue("BeanUtils.SortKey"));
			if (sortKey != null) {
				// This descriptor has a value set
				// get the current length
				int numSorted = sorted.size();
				for (i = 0; i < numSorted; i++) {
					// Search for a place to put.
					// Compare against those already in
					// the vector that have a value
					sortKey = (String) (((PropertyDescriptor) sorted.elementAt(i)).
						  getValue("BeanUtils.SortKey"));
					if ((sortKey != null) && (sortKey.compareTo((String) descriptors[j].
						getValue("BeanUtils.SortKey")) > 0)) {
						// Found a place to put it
						sorted.insertElementAt(descriptors[j], i);
						inserted = true;
						break;
					}
				}
			}
			if (!inserted) {
				// Not moved yet, add to end
				sorted.addElement(descriptors[j]);
			}
		}
		// Tentative vector is done, copy into array
		for (i = 0; i < numDescriptors; i++) {
			descriptors[i] = (PropertyDescriptor) sorted.elementAt(i);
		}
	}

// constructor


    // look up the bean and collect its property, event and method descriptors
    public MatlabBeanInterface(String dir, String name){
		fDir = dir;
		fName = name;
		fBeanFileData = BeanManager.lookupBean(fDir, fName); 
		// If the BeanInfo is null, the descriptors, callback offsets and event server stay null and
		// there are no listener classes.
		fBeanInfo = fBeanFileData.getBeanInfo();

		if (fBeanInfo != null){
			fPropDescriptors = fBeanInfo.getPropertyDescriptors();
			if (fPropDescriptors != null) sortPropDescriptors(fPropDescriptors);
			if (fPropDescriptors  != null) fNumProps = fPropDescriptors.length;
			else fNumProps = 0;

			fEventDescriptors = fBeanInfo.getEventSetDescriptors();
			fMethodDescriptors = fBeanInfo.getMethodDescriptors();
			fHgPropDescriptors = new HGpropertyDescriptor[fNumProps];

			for (int i = 0; i < fNumProps; i++) {
				// Plain descriptors are wrapped. Writable ones get every bit except DEFAULT, INIT
				// and RESET; read-only ones get GET_ACCESS. On an IntrospectionException the slot
				// stays null.
				if (fPropDescriptors[i] instanceof HGpropertyDescriptor) {
					fHgPropDescriptors[i] = (HGpropertyDescriptor) fPropDescriptors[i];
				}
				else {
					try {
						fHgPropDescriptors[i] = new HGpropertyDescriptor(fPropDescriptors[i].getName(),
					fPropDescriptors[i].getReadMethod(), fPropDescriptors[i].getWriteMethod());
						if (fPropDescriptors[i].getWriteMethod() != null) fHgPropDescriptors[i].setAccess(HGpropertyDescriptor.SET | HGpropertyDescriptor.GET | HGpropertyDescriptor.WRITE | 
HGpropertyDescriptor.COPY | HGpropertyDescriptor.ABORTSET | HGpropertyDescriptor.LISTENER | HGpropertyDescriptor.PRIMITIVE);
						else fHgPropDescriptors[i].setAccess(HGpropertyDescriptor.GET_ACCESS);
						if (fPropDescriptors[i].isHidden()) fHgPropDescriptors[i].setType(HGpropertyDescriptor.HIDDEN_PROP);
					} catch (IntrospectionException ex) {
						System.out.println("introspection exception in uic bean"+ex.toString());
					}
				}
			}

			makeListenerData();
			// Initialize the event server.
			fEventServer = new EventServer(this);
		} // BeanInfo wasn't empty
    }

	// instantiate a bean instance for a particular Bean-type.
	public Object makeBeanInstance(int id) {

	Object beanInstance = fBeanFileData.getInstance();

	addBeanInstance(beanInstance, id);
	
	return beanInstance;
	
	}

	public void addBeanInstance(Object theBean, int id) {
		// Only the first registration of an id takes effect. The wrapper has one handler slot per
		// event set.
		if (getBeanWrapper(id) == null) {
			BeanWrapper w = new BeanWrapper(theBean, fListenerClasses.length);
			sBeanInstances.put(new Integer(id), w);
			BeanFinalizeNotifier notifier = new BeanFinalizeNotifier(id);
			sBeanFinalizers.put(theBean, notifier);
		}
	}

	public static Object getBeanInstance(int id) {
		BeanWrapper w = (BeanWrapper)sBeanInstances.get(new Integer(id));
		Object bean = null;
		if (w != null) {
			bean = w.getBean();
		}
		return bean;
	}

	public Class getBeanClass() {
		return  fBeanInfo.getBeanDescriptor().getBeanClass();
	}
	
	private BeanWrapper getBeanWrapper(int id) {
		return (BeanWrapper)sBeanInstances.get(new Integer(id));
	}

	public static int getBeanIndex(Object bean){
		BeanFinalizeNotifier notifier = (BeanFinalizeNotifier)sBeanFinalizers.get(bean);
		int i=0;
		// Returns 0 for a bean that has no notifier.
		if (notifier != null) i = notifier.getIndex();
		return i;
	}

	public void removeBeanInstance(int id, boolean unparent, boolean beanFinalize){
		BeanWrapper w = getBeanWrapper(id);
		//need to remove listeners

		// if caused by bean finalize, we don't want to remove the listeners
		if (w != null) {
			for (int i = 0; !beanFinalize && (i < fListenerClasses.length); i++) {
				if (w.getHandler(i) != null) {
					Object[] removeArgs = new Object[1];
					removeArgs[0] = w.getHandler(i);
					Method removeListenerMethod = 
						fEventDescriptors[i].getRemoveListenerMethod();
					if (removeListenerMethod != null) {
						try {
							// If removal throws, the handler stays recorded in the wrapper.
							removeListenerMethod.invoke(w.getBean(), removeArgs);
							w.setHandler(null, i);
						} catch (Exception ex) { // exceptions are OK here
						}
					}
				}
			}
			
			sBeanInstances.remove(new Integer(id));
			if (w.getBean() != null) {
				sBeanFinalizers.remove(w.getBean());
			}

			// When unparenting, a component is hidden and detached, and a window is disposed.
			if (Support.useAWT() && unparent && w.getBean() != null) {
				Object c = Beans.getInstanceOf(w.getBean(), sComponentClass);
				if (c instanceof Component) {
					Component cc = (Component)c;
					cc.setVisible(false);
					Container parent = cc.getParent();
					if (parent != null) {
		        		parent.remove(cc);
					}
				}

				c = Beans.getInstanceOf(w.getBean(), sWindowClass);
				if (c instanceof Window) {
					Window wc = (Window)c;
					wc.dispose();
				}
			}
		}
	}

    public boolean canChildParentRelationshipExist(Object child, Object newParent) {
		boolean b = false;
		// A null parent is always allowed.
		if(newParent == null) {
			b = true;
		} else if(Beans.isInstanceOf(newParent, sContainerClass) && 
		Beans.isInstanceOf(child, sComponentClass)) {
			b = true;
		}
		return b;
	}
		
		
	public void setBeanParent(Object child, Object newParent) {
		// a null newParent just removes the child from its current parent
		if (newParent != null) {
			newParent = Beans.getInstanceOf(newParent, sContainerClass);
		}
		Object child_o = Beans.getInstanceOf(child, sComponentClass);
		if (child_o instanceof Component) {
			Component cc = (Component)child_o;
			Container parent = cc.getParent();
			if (parent != newParent) {
				if (parent != null) {
					parent.remove((Component)child_o);
				}
				if (newParent != null) {
					if (newParent instanceof Container) {
						((Container)newParent).add(cc);
					}
				}
			}
		}
	}

	public int getNumberOfCallbacks() {
		return fNumCallbacks;
	}

	public int getCallbackIndex(int listener, int method) {
		int i = INVALID_CALLBACK;
		// Offsets are cumulative method counts. Listeners with 3 and 2 methods give offsets [0, 3,
		// 5], so listener 1, method 1 gives callback 4.
		if (listener < fListenerClasses.length) {
			if (method < fCallbackOffsets[listener + 1] - fCallbackOffsets[listener]) {
				i = fCallbackOffsets[listener] + method;
			}
		}
		return i;
	}

	public int getListenerIndex(int callback) {
		int i = 0;
		if (callback < 0) {
			i = -1;
		} else {
			// Finds the first listener whose offset range contains callback. With offsets [0, 3,
			// 5], callback 4 gives 1, and callback 5 or more, past the last listener, gives -1.
			while ((i < fListenerClasses.length) && (callback >= fCallbackOffsets[i + 1])) {
				i++;
			}
			if (i >= fListenerClasses.length) i = -1;
		}
		return i;
	}

	public void addCallback(int id, int callback, EventCallback ec) {
		// Register a the new callback with the event server
		fEventServer.addCallback(id, callback, ec);
		BeanWrapper w = getBeanWrapper(id);

		// Get index of the listener interface that implements this callback
		int i = getListenerIndex(callback);
		// One adapter per instance and event set is created lazily and reused by later callbacks
		// on the same listener.
		if (w.getHandler(i) == null) {
			// Need to add a new listener of this instance 
			try {
				Constructor cons = fListenerClasses[i].getConstructor(new Class[]{fEventServer.getClass(), sObjectClass, Integer.TYPE, Integer.TYPE});
				Object[] consParms = new Object[]{fEventServer, w.getBean(), new Integer(id), new Integer(i)};
				Object[] addArgs = new Object[1];
				addArgs[0] = cons.newInstance(consParms);
				fEventDescriptors[i].getAddListenerMethod().invoke(w.getBean(), addArgs);
				w.setHandler(addArgs[0], i);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Remove a callback
	public void removeCallback(int id, int callback) {
		// Check to see if the callback is defined
		if (callback < fNumCallbacks) {
			// Just unregister the listener from the server
			fEventServer.removeCallback(id, callback);
		}
	}
	
	public PropInfo[] getPropInfos() {
		PropInfo[] results = null;
		if (fNumProps > 0) {
			results = new PropInfo[fNumProps];
			for (int i = 0; i < fNumProps; i++) {
				results[i] = new PropInfo(fPropDescriptors[i], fHgPropDescriptors[i]);
			}
		}
		return results;
	}

	public EventInfo[] getEventInfos() {
		// Flattened in the same listener-then-method order as fCallbackOffsets, so entry k
		// describes callback k.
		EventInfo[] results = new EventInfo[fNumCallbacks];
		int p = 0;
		if (fEventDescriptors != null) {
			for (int i = 0; i < fEventDescriptors.length; i++) {
				Class listenerType = fEventDescriptors[i].getListenerType();
				Method[] m = listenerType.getMethods();
				for (int j = 0; j < m.length; j++) {
					results[p] = new EventInfo(m[j]);
					p++;
				}
			}
		}		
		return results;
	}

	public MethodInfo[] getMethodInfos() {
		MethodInfo[] results = null;

		if (fMethodDescriptors != null) {
			results = new MethodInfo[fMethodDescriptors.length];
			for (int i = 0; i < fMethodDescriptors.length; i++) {
				results[i] = new MethodInfo(fMethodDescriptors[i]);
			}
		}
		return results;
	}

	private void makeListenerData() {
		// A BeanInfo may give no event sets (null): the bean then has no listeners.
		if (fEventDescriptors == null) fEventDescriptors = new EventSetDescriptor[0];
		fCallbackOffsets = new int[fEventDescriptors.length + 1];
		fListenerClasses = new Class[fEventDescriptors.length];
		fCallbackOffsets[0] = 0;
		fNumCallbacks = 0;
		for (int i = 0; i < fEventDescriptors.length; i++) {
			Class listenerType = fEventDescriptors[i].getListenerType();
			// Uses the same getMethods count as the generated adapter's indexes, static methods
			// included.
			fCallbackOffsets[i + 1] = fCallbackOffsets[i] + listenerType.getMethods().length;
			fListenerClasses[i] = ListenerClassServer.getListenerClass(listenerType);
			fNumCallbacks += listenerType.getMethods().length;
		}
	}

	public static void main(String[] args){
		String dir = new String("d:\\Java\\BDK\\jars");
		String name = new String("FigureBean");
		MatlabBeanInterface m = new MatlabBeanInterface(dir, name);
		MatlabBeanInterface uic = new MatlabBeanInterface(dir, "sunw.demo.UIControl.UIControl");
		MatlabBeanInterface c = new MatlabBeanInterface(dir, "hgPushButton");
		PropInfo[] pInfo = uic.getPropInfos();
		uic.getMethodInfos();
		m.makeBeanInstance(1);
		Object f=getBeanInstance(1);
		((Component)f).setVisible(true);
		for(int i = 0; i<10; i++) {
			for (int j=0; j<10; j++) {
				// Ids 3 to 102 for the 100 push buttons, distinct from ids 1 and 2.
				Object b=c.makeBeanInstance(i*10+j+3);
				c.setBeanParent(b, f);
			}
		}
		uic.makeBeanInstance(2);
		Object h=getBeanInstance(2);
		((Container)f).add((Component)h);
			if (pInfo != null){
				for (int i=0; i<pInfo.length; i++){
				}
			}
		}
}
