/**
 * Wraps a five-byte array that the constructor allocates and fills with zeros.
 */
class ByteBuffer {

   byte data[];

   public ByteBuffer()
	{
	data=new byte[5]; 
	
	
	for (int q = 0; q<5; q++ )
		data[q]=0; 
   
	}


}
