/**
 * Plain holder of kind, param, x, y and frame values, all starting at zero.
 */
class PositionState
{
  int kind;
  int param;
  int x;
  int y;
  int frame = 0;

  public PositionState()
  {
    this.kind = 0;
  }
}
