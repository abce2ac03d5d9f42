class FrameState
{
  byte flagByte;
  int lenA;
  int countB;
  int regR;
  int countN;
  int valJ;
  int valE;
  int valQ;
  int valA;
  int valO;
  int valP;
  int valH;
  int valD;
  int valI;
  int valG;
  int valM;
  byte flagK;
  byte[] buffer;
  int stepCount;
  int hurtTimer;
  int prevFacing;
  int prevX;
  int prevY;

  /**
   * The four-byte buffer is allocated here; all other fields start at zero.
   */
  public FrameState()
  {
    buffer = new byte[4];
   
  }

  /**
   * Clears only countB and lenA; all other fields keep their values.
   */
  public void resetCounters()
  {
    this.countB = 0;
    this.lenA = 0;
  }
}
