/*
 * Subclass whose final letter F selects start URL property url15.
 */
package melreria;

public final class MainAppVariantF
	extends Main0
	{
	}
