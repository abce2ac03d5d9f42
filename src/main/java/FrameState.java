class FrameState
{
  byte kind;
  int state;
  int step;
  int x;
  int y;
  int sprite;
  int col;
  int row;
  int nextCol;
  int nextRow;
  int distance;
  int direction;
  int health;
  int valI;
  int valG;
  int valM;
  byte attacked;
  byte[] beams;
  int stepCount;
  int hurtTimer;
  int prevFacing;
  int prevX;
  int prevY;

  /**
   * The four beam lengths are allocated here; all other fields start at zero.
   */
  public FrameState()
  {
    beams = new byte[4];
   
  }

  /**
   * Clears only step and state; all other fields keep their values.
   */
  public void resetCounters()
  {
    this.step = 0;
    this.state = 0;
  }
}
