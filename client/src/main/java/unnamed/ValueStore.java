package unnamed;

/**
 * A named store of string settings, where every key has a current value and a default.
 */
public interface ValueStore {

	/*
	 * The name of the key used to store the data.
	 */
	public String getName();

	/*
	 * Returns a String value representing the current value of the setting associated with key.
	 */
	public String getValue(String key);

	/*
	 * Sets the data associated with key to value newValue.
	 */
	public void setValue(String key, String newValue);

	/*
	 * Returns the default value for the key.
	 */
	public String getDefaultValue(String key);
}
