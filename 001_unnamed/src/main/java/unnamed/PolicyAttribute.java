package unnamed;

final class PolicyAttribute
{
  String value;
  boolean flag = false;

  final void setValue(String value) {
    this.value = value;
  }

  final String getValue() {
    return value;
  }

  final void setFlag(boolean flag) {
    this.flag = flag;
  }

  final boolean isFlag() {
    return flag;
  }
}
