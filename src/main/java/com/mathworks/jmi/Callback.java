package com.mathworks.jmi;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * The Callback class holds a list of delayed listeners and notifies all of
 * them when a callback is posted.
 * @see Callback.DelayedListener
 * @see javax.swing.event.EventListenerList
 */
public class Callback {

   // The listener list for this Callback
   private EventListenerList listenerList = new EventListenerList();

   public Callback() {
   }

   /**
    * Method to return the number of object that are listening for
    * callback notifications from this Callback instance.
    * @return <code>int</code> - the number of listeners
    */
   public int getListenerCount() {
       // Counts listeners of every type in the list. Only DelayedListener is ever added here.
       return listenerList.getListenerCount();
   }

   /**
    * The listener interface notified when a callback is posted.
    */
   public static interface DelayedListener extends EventListener  {

      /**
       * Method which is implemented by objects which want delayed
       * notifications.
       * @param arg <code>Object</code> - the posted argument(s)
       */
      public void delayed(Object arg);
   }

   /**
    * Method to addDelayedListener on this instance of Callback.
    * @param listener <code>DelayedListener</code> - the listener instance
    */
   public synchronized void addDelayedListener(Callback.DelayedListener listener) {
      listenerList.add(DelayedListener.class, listener);
   }

   /**
    * Method to removeDelayedListener on this instance of Callback.
    * @param listener <code>DelayedListener</code> - the listener instance
    */
   public synchronized void removeDelayedListener(Callback.DelayedListener listener) {
      listenerList.remove(DelayedListener.class, listener);
   }

   /**
    * Method to notify all listeners of this callback.
    */
   public void postCallback()
   {
      // The cast makes null a single argument rather than a null array. Either way listeners
      // receive null.
      postCallback((Object)null);
   }

   /**
    * Method to notify all listeners of this callback.
    * @param cmd <code>Enum</code> -  a "command" enum literal
    * @param args <code>Object</code> - the remaining args to post
    */
   public void postCallback(Enum cmd, Object...args) {
      // Avoid any nulls that are input
      if (args == null)
         args = new Object[0];
      // Derive our marshalled array (an enum then the rest of the args)
      Object[] msg = new Object[args.length + 1];
      // For postCallback(cmd, a, b), msg is {cmd, a, b}. With no extra args msg is {cmd}, so
      // listeners receive cmd itself, not an array.
      msg[0] = cmd;
      System.arraycopy(args, 0, msg, 1, args.length);
      // Post the callback with the input information
      postCallback(msg);
   }

   /**
    * Method to notify all listeners of this callback. A single argument is
    * passed on as is, several arguments are passed on as an array.
    * @param args <code>Object</code> - these may be null
    */
   public void postCallback(Object...args) {
      // Get the latest contents of the delayed listener list
      Object[] listeners = listenerList.getListeners(DelayedListener.class);
      // Listeners receive null for no arguments, the element itself for one argument, and the
      // whole array for two or more.
      Object arg = null;
      if ((args != null) && (args.length != 0)) {
          if (args.length == 1) {
              arg = args[0];
          } else {
              arg = args; // marshalled
          }
      }
      // getListeners returns a copy, so listeners added or removed during notification do not
      // affect this loop. A listener that throws stops the rest from being notified.
      for (Object o : listeners) {
          // Notify the listener
          ((DelayedListener)o).delayed(arg);
      }
   }
}
