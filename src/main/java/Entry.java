/**
 * A named script variable; saved games keep only the values, in table order.
 */
class Entry {
	String name;
	int value;
}
