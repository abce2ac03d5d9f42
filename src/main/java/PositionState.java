/**
 * All five values start at zero.
 */
class PositionState
{
  int cValue;
  int aValue;
  int eValue;
  int dValue;
  int bValue = 0;

  public PositionState()
  {
    this.cValue = 0;
  }
}
