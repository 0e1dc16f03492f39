package melreria;

/**
 * Unchecked error that carries an integer type and a composed message. The TYPE_ values index
 * Main0's error titles and texts. The CODE_ values travel in the same type field and end an action
 * run or a parse without an error being reported.
 */
public final class ClientException
	extends RuntimeException
	{
		public static final int TYPE_BUG = 0x0000;
		public static final int TYPE_XML = 0x0001;
		public static final int TYPE_IO = 0x0002;
		public static final int TYPE_ACTION = 0x0003;
		public static final int TYPE_INIT = 0x0004;
		public static final int TYPE_VARIABLE = 0x0005;
		public static final int TYPE_STATE = 0x0006;
		public static final int TYPE_RECORD_STORE = 0x0007;
		
		public static final int CODE_STOP_ACTIONS = 0x0065;
		public static final int CODE_STOP_PARSING = 0x0066;
		
		private int type;
		private String message;
		private Exception cause;
		
		public ClientException(int type, String message)
			{
				this.type = type;
				this.message = message;
			}
		
		public ClientException(int type, String message, Exception cause)
			{
				this.type = type;
				this.cause = cause;
				// The cause's class is appended, and then its message when it has one, e.g. "Load
				// failed. The cause was class java.io.IOException: timeout".
				this.message = message + ". The cause was " + cause.getClass();
				
				String causeMessage = cause.getMessage();
				
				if (causeMessage != null)
					this.message += ": " + causeMessage;
			}
		
		public ClientException(int type, Exception cause)
			{
				this.type = type;
				this.cause = cause;
				this.message = "The cause was " + cause.getClass();
				
				String causeMessage = cause.getMessage();
				
				if (causeMessage != null)
					this.message += ": " + causeMessage;
			}
		
		public Exception getCause()
			{
				return this.cause;
			}
		
		public String getMessage()
			{
				return this.message;
			}

		public int getType()
			{
				return type;
			}
	}
