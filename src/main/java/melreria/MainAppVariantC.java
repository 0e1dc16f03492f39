package melreria;

/**
 * This class' purpose is to allow the same JAR to be started with 
 * multiple URLs.
 */
public final class MainAppVariantC
	extends Main0
	{
	}
