/*
 * Holds a name and a boolean value, false until set, with plain accessors.
 */
package unnamed;

final class PolicyAttribute
{
  String name;
  boolean value = false;

  final void setName(String name) {
    this.name = name;
  }

  final String getName() {
    return name;
  }

  final void setValue(boolean value) {
    this.value = value;
  }

  final boolean getValue() {
    return value;
  }
}
