/*
 * A MIDlet whose lifecycle callbacks, command callback and comparison callback, and whose logging
 * entry points, all have empty bodies. Calls such as logMessage and logException from other
 * classes therefore have no effect. It keeps the names of two record stores and can delete and
 * recreate the data store. createThread wraps a Runnable in a new Thread.
 */
package melreria;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Debug 
	extends MIDlet
	implements CommandListener, RecordComparator
	{
		// Debugging settings of this class.
		private static final boolean ENABLED = true;
		public static final boolean VERBOSE = false;
		
		private static final String DATA_STORE_NAME = "debugdata";
		private static final String POINT_STORE_NAME = "debugpoint";
		
		private static TextBox debugBox;
		private static Command	okCommand;
		private static Command cancelCommand;
		private static Command exitCommand;
		private static Command helpCommand;
		private static RecordEnumeration recordEnumeration;
		private static RecordStore recordStore;
		
		static
			{
				try
					{
						// Throwing and catching at once prints the stack that led to this class
						// being loaded; then every static field is set to null.
						throw new RuntimeException();
					}
				catch (RuntimeException e)
					{
						e.printStackTrace();
						
						debugBox = null;
						okCommand = null;
						cancelCommand = null;
						exitCommand = null;
						helpCommand = null;
						recordEnumeration = null;
						recordStore = null;
					}
			}

		public void commandAction(Command command, Displayable displayable) 
			{
			}
		
		protected void destroyApp(boolean unconditional)
			{
			}

		protected void pauseApp()
			{
			}

		private void exitApp()
			{
				notifyDestroyed();
			}
		
		private void resetDebug()
			{
			}
		
		private void pauseDebug()
			{
			}
		
		private void resumeDebug()
			{
			}
		
		private String getDebugText()
			{
				return null;
			}
		
		private void flushDebug()
			{
			}

		private void clearDebug()
			{
			}
		
		private void clearDebugStore()
			{
				try
					{
						// A failure here, for example when the store does not exist, is only
						// printed.
						RecordStore.deleteRecordStore(DATA_STORE_NAME);
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}
				finally
					{
						try
							{
								// Runs whether or not the delete succeeded; opening with create
								// set and closing at once means the store exists afterwards.
								RecordStore.openRecordStore(DATA_STORE_NAME, true).closeRecordStore();
							}
						catch (Exception e)
							{
								e.printStackTrace();
							}
					}
			}
		
		protected void startApp()
			{
			}
	
		public int compare(byte[] rec1, byte[] rec2)
			{
				// Reports every pair of records as equal.
				return 0;
			}


		public static void debugPrint(String message)
			{
			}
		
		public static void logMessage(String message)
			{
			}

		public static void flushLog()
			{
			}

		public static void logException(Exception ex)
			{
			}	
		
		public static Thread createThread(Runnable runner)
			{
				return new Thread(runner);
			}
	}
