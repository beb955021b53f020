/*
 * Hands the display to a GameView and forwards the MIDlet start, pause and destroy calls to it,
 * alongside a set of static helpers. The network helpers each open an HTTP connection from
 * application properties, write a fixed binary header through openRequest, append a command name
 * and arguments, then read the reply through readResponse and release everything with closeAll.
 * init must store the MIDlet first, since every property lookup goes through the static midlet
 * field. The math helpers work on 20.12 fixed-point ints where 4096 is 1.0, and the vector and
 * collision helpers build on them, drawing scratch vectors from a LIFO pool that initPool must
 * create before popVector is called. The remaining helpers cover resource loading, rectangle tests
 * and offsets under integer transform codes.
 */
package com.ixtatec.streetgolf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Sprite;
import unnamed.GameView;

public class GolfMidlet extends MIDlet {

   /**
    * Set by every constructor call, so getInstance returns the most recently constructed instance;
    * the game view is kept beside it for getGame and the lifecycle methods.
    */
   private static GolfMidlet m_midlet;
   private static GameView m_gameView;
   /**
    * Distinct from m_midlet: it is set only by init and is the object whose application properties
    * all network and language helpers read, so it is null until init runs.
    */
   public static MIDlet midlet;
   
   /**
    * Both statics are written before the view is made current, so getInstance and getGame are
    * valid as soon as construction ends.
    */
   public GolfMidlet(GameView game){
      m_midlet = this;
      m_gameView = game;
      Display.getDisplay(this).setCurrent(game);
   }
   public static GolfMidlet getInstance(){
      return m_midlet;
   }
   
   public static GameView getGame(){
      return m_gameView;
   }

   /**
    * Each lifecycle callback only forwards to the shared view; destroyApp ignores its
    * unconditional flag.
    */
   public void startApp() {
      m_gameView.start();
   }
   
   public void pauseApp() {
      m_gameView.pause();
   }
   
   public void destroyApp(boolean unconditional) {
      m_gameView.stop();
   }

   /**
    * Builds the view with fifteen null arguments and passes it to the main constructor; this
    * public no-argument form is the one the platform uses to create the MIDlet.
    */
   public GolfMidlet() {
      this( new GameView( null,null,null,null,null,null,null,null,null,null,null,null,null,null,null) );
   }
  
    
  // ****UTILS****
  
  public static String language;

  
  /**
   * Stores the MIDlet for later property lookups and reads the language tag once; a missing
   * property gives an empty string, which openRequest still writes into every request header.
   */
  public static void init( MIDlet m )
  {
    midlet = m;
    language = midlet.getAppProperty("UNITYLANGUAGE");
    
    if (language != null)
    {
      language = language.trim();
    }
    else // default language
    {
      language = "";
    }
  }
  
  public static HttpConnection openConnection() throws IOException
  {
    // The entry point property is required: if it is absent, trim on the null result throws a
    // NullPointerException before any connection is made.
    String strEntryPoint = midlet.getAppProperty("UNITYENTRYPOINT").trim();

    return (HttpConnection)Connector.open(strEntryPoint);
  }
  
  /**
   * Sets up a POST and writes the header in a fixed order: a leading constant, user id, device id,
   * game id, language, a zero and the request type. Callers append their command name and
   * arguments to the returned stream before calling readResponse.
   */
  public static DataOutputStream openRequest( HttpConnection hc ,int requesttype) throws IOException
  {
    int deviceID;

    hc.setRequestMethod( "POST" );

    String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");    
    if (contentType == null)
    {
      contentType = "*/*";
    }    
    else
    {
      contentType = contentType.trim();
      
      if ("NONE".equals(contentType))
      {
        contentType = null;
      }
    }
    
    if (contentType != null)
    {
      hc.setRequestProperty( "content-type", contentType );
    }
    
    hc.setRequestProperty( "accept", "*/*" );    
    
    DataOutputStream outputStream = new DataOutputStream( hc.openOutputStream() );
    
    // UNITYUSERTAG names which property holds the user id, defaulting to the property UNITYUSERID;
    // the id itself is read in the writeUTF below, so the named property must exist or trim
    // throws.
    String strUserId = midlet.getAppProperty("UNITYUSERTAG") != null ? midlet.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID";
    
    outputStream.writeInt( 80001 );
    outputStream.writeUTF(midlet.getAppProperty(strUserId).trim());
    // A missing or non-numeric device id throws here; that runtime exception is not an
    // IOException, so it reaches the callers' catch of Exception.
    deviceID =  Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim());
    outputStream.writeInt( deviceID );
    // getGameId yields -1 when the property is missing or unparsable, so the request is still
    // sent.
    outputStream.writeInt( getGameId() );
    outputStream.writeUTF( language );    
    outputStream.writeInt( 0 );
    outputStream.writeInt( requesttype );
    
    return outputStream;
  }
  
  /**
   * Returns null for any status other than HTTP_OK, including when getResponseCode throws, since
   * responseCode then stays 0; callers that read from the result then throw and fall into their
   * catch blocks, leaving their failure value.
   */
  public static DataInputStream readResponse( HttpConnection hc ) throws IOException
  {
    DataInputStream inputStream = null;     
    
    int responseCode = 0;
    
    try
    {
      responseCode = hc.getResponseCode();
    }
    catch( IOException ioex )
    {
    }
    
    if (responseCode == HttpConnection.HTTP_OK)
    {
       // The four header values are read only to advance the stream; none is kept, so the caller
       // starts reading at the status int.
       inputStream = hc.openDataInputStream();
       
       try
       {
         // skip the response header
         long timestamp =  inputStream.readLong();
         
         int version = inputStream.readInt();
         
         String strSessionId = inputStream.readUTF();
         
         int nSessionGenerationCount = inputStream.readInt();       
       }
       catch( IOException ioex )
       {
         // The callers get no stream to close, so it is closed here.
         inputStream.close();
         throw ioex;
       }
    }
    
    return inputStream;
  }   
  
  /**
   * Returns -1 when the game id property is absent or not a number; parse errors are swallowed.
   */
  public static int getGameId()
  {
    int param = -1;
    
    try
    {
      String pstr = midlet.getAppProperty("UNITYGAMEID");
      
      if (pstr != null)
      {
        param = Integer.parseInt( pstr.trim() );
      }
    }
    catch( Exception ex )
    {
      // ignore
    }
    
    return param;
  }  
  
  /**
   * Closes output, input, then connection; each close failure is ignored so it cannot stop the
   * later closes, and null arguments are skipped, which lets callers pass whatever they managed to
   * open.
   */
  public static void closeAll(  DataInputStream is, DataOutputStream os, HttpConnection hc )
  { 
    if (os != null)
    {
      try { os.close(); } catch( IOException ioex ) {}
    }

    if (is != null)
    {
      try { is.close(); } catch( IOException ioex ) {}
    }

    if (hc != null)
    {
      try { hc.close(); } catch( IOException ioex ) {}
    }    
  }  	

  /**
   * Sends score, name and extra, with null strings sent as empty, and returns the server's status
   * int, or -1 on any failure. When message is given, the server's text is appended only after the
   * status read succeeds.
   */
  public static int addHighScore( int score, String name, String extra, StringBuffer message )
  {
    HttpConnection hc = null;
    DataInputStream is = null;
    DataOutputStream os = null;
    int result = -1;

    try
    {
      hc = openConnection();
      os = openRequest( hc, 1 );
      os.writeUTF( "addHighScore" );
      os.writeInt( score );
      os.writeUTF( name == null ? "" : name );
      os.writeUTF( extra == null ? "" : extra );

      is = readResponse( hc );
      result = is.readInt();

      if (message != null)
      {
        message.append( is.readUTF() );
      }
    }
    catch( Exception ex )
    {
    }
    finally
    {
      closeAll( is, os, hc );
    }

    return result;
  }

  // returns the open response stream positioned after the status, or null on failure
  public static DataInputStream getHighScore( int mode, int count, String filter )
  {
    HttpConnection hc = null;
    DataInputStream is = null;
    DataOutputStream os = null;

    try
    {
      hc = openConnection();
      os = openRequest( hc, 1 );
      os.writeUTF( "getHighScore" );
      os.writeInt( mode );
      os.writeInt( count );
      os.writeUTF( filter == null ? "" : filter );

      is = readResponse( hc );

      // A negative status means no data: the network stream is closed and null returned, while
      // zero or more copies the remaining bytes into memory.
      if (is.readInt() < 0)
      {
        is.close();
        is = null;
      }
      else
      {
        // The answer is read out while the connection is open: on some phones closing the
        // connection closes its streams too.
        DataInputStream body = new DataInputStream( new ByteArrayInputStream( readAllBytes( is ) ) );
        is.close();
        is = body;
      }
    }
    catch( Exception ex )
    {
      // After closing everything the locals are cleared so the finally block finds nulls and does
      // not close them a second time.
      closeAll( is, os, hc );
      is = null;
      os = null;
      hc = null;
    }
    finally
    {
      // The connection and output stream are closed here; the caller owns is, a copy of the
      // answer, and must close it.
      closeAll( null, os, hc );
    }

    return is;
  }

  /**
   * Returns the server's status int, or 0 on any failure, including a null key, which writeUTF
   * rejects; value receives the server's text only after the status read succeeds.
   */
  public static int lookupUserProp( String key, StringBuffer value )
  {
    HttpConnection hc = null;
    DataInputStream is = null;
    DataOutputStream os = null;
    int result = 0;

    try
    {
      hc = openConnection();
      os = openRequest( hc, 1 );
      os.writeUTF( "LookupUserProp" );
      os.writeUTF( key );

      is = readResponse( hc );
      result = is.readInt();

      if (value != null)
      {
        value.append( is.readUTF() );
      }
    }
    catch( Exception ex )
    {
    }
    finally
    {
      closeAll( is, os, hc );
    }

    return result;
  }

  /**
   * Returns the status from inside the try; the finally block still closes the streams and
   * connection before the value reaches the caller. Any failure returns 0, as in lookupUserProp.
   */
  public static int setUserProp( String key, String value )
  {
    HttpConnection hc = null;
    DataInputStream is = null;
    DataOutputStream os = null;
    int result = 0;

    try
    {
      hc = openConnection();
      os = openRequest( hc, 1 );
      os.writeUTF( "SetUserProp" );
      os.writeUTF( key );
      os.writeUTF( value );

      is = readResponse( hc );
      return is.readInt();
    }
    catch( Exception ex )
    {
      return result;
    }
    finally
    {
      closeAll( is, os, hc );
    }
  }
    
  /**
   * stcode picks width and signedness: 0 an unsigned byte, 1 an unsigned short, 2 a signed byte, 3
   * a signed short; any other code reads nothing and returns 0. The cast to short keeps only 16
   * bits, so code 1 returns values above 32767 as negatives, for example 40000 comes back as
   * -25536.
   */
  public static short readPacked( DataInputStream is, int stcode ) throws Exception
  {
    short packed;
    
    switch( stcode )
    {
      case 0:
        packed = (short)is.readUnsignedByte();
      break;

      case 1:
        packed = (short)is.readUnsignedShort();
      break;

      case 2:
        packed = is.readByte();
      break;

      case 3:
        packed = is.readShort();
      break;

      default:
        packed = 0;
      break;
    }
    
    return packed;
  }
  
  /**
   * Reads to end of stream into 1024-byte chunks: each full chunk is parked in the vector and a
   * fresh one started, then all chunks plus the partial one are copied into one exact-size array.
   * For 2500 bytes, two full chunks are stored and count ends at 452, giving 2*1024+452 = 2500.
   */
  public static byte[] readAllBytes( InputStream di ) throws Exception
  {
    final int CHUNKSIZE = 1024;
    
    int count = 0;
    int read = 0;
    byte[] bytes = new byte[CHUNKSIZE];
    Vector vector = new Vector();    
    
    do
    {    
      // The previous read is added before the next one, so the first pass adds 0 and the final -1
      // is never added.
      count += read;
      
      if (count == CHUNKSIZE)
      {
        vector.addElement( bytes );
        bytes = new byte[CHUNKSIZE];
        count = 0;
      }
    }
    while( (read = di.read( bytes, count, CHUNKSIZE - count )) != -1 );
    
    byte[] allbytes = new byte[ vector.size() * CHUNKSIZE + count ];    
    
    for( int i = 0; i < vector.size(); i++ )
    {
      byte[] buff = (byte[])vector.elementAt(i);
      System.arraycopy( buff, 0, allbytes, i * CHUNKSIZE, CHUNKSIZE );    
    }
    
    if ( count > 0 )
    {
      System.arraycopy( bytes, 0, allbytes, vector.size() * CHUNKSIZE, count );    
    }
    
    return allbytes;
  }  
    
  /**
   * Returns the whole resource, or null on any failure; a missing resource gives openResource a
   * null stream whose first read throws, and that exception is caught here.
   */
  public static byte[] readResource( String rname )
  {
    byte[] bytes = null;  
 
    try
    {
      final InputStream di = openResource( rname );
      
      try
      {
        bytes = readAllBytes( di );      
      }
      finally
      {
        di.close();
      }
    }
    catch( Exception ex )
    {
    }
    
    return bytes;    
  }    
  
  /**
   * Returns null instead of throwing when the image cannot be created.
   */
  public static Image loadImage( String rname )
  {
    Image image;      
    
    try
    {
      image = Image.createImage( rname );      
    }
    catch( Exception ex )
    {
      image = null;
    }
    
    return image;
  }
    
  public static DataInputStream openResource( String rname )
  {
    // The name is resolved through String's class like any Class.getResourceAsStream call: a
    // leading slash makes it absolute from the root, otherwise it is relative to String's package.
    java.io.InputStream inputstream = rname.getClass().getResourceAsStream( rname );      
    return new DataInputStream( (java.io.InputStream)inputstream );
  }      

  // FixedMath  
  public static int toFixed( int value )        
  {    
    // Converts a whole number to 20.12 fixed point: 3 becomes 12288.
    return value << 12;    
  }
  
  public static int fixedMul( int op1, int op2 )
  {
    // The product is formed in a long so its 24 fractional bits cannot overflow before the shift
    // back to 12: 1.5 * 2.0 is 6144 * 8192 = 50331648, shifted right 12 gives 12288, which is 3.0.
    long res = ((long)op1 * (long)op2) >> 12;
    
    return (int)res;
  }
  
  public static int fixedDiv( int op1, int op2 )
  {
    // op1 is raised by 24 bits so the quotient keeps 24 fractional bits, and the final shift drops
    // 12: 1.0 / 2.0 gives (4096 << 24) / 8192 = 8388608, then 2048, which is 0.5. A zero divisor
    // throws ArithmeticException.
    long res = ((long)op1 << (12 + 12)) / (long)op2;
  
    return (int)(res >> 12);
  }    
  
  public static int fixedRem( int op1, int op2 )
  {
    // The fraction is dropped with an arithmetic shift, rounding toward negative infinity, so for
    // a positive divisor the result lies in [0, op2): 7.0 rem 2.0 gives quotient 3.5, whole part
    // 3.0, result 1.0, and -1.0 rem 2.0 gives whole part -1.0 and result 1.0.
    int quotient = fixedDiv( op1, op2 );
    int integer = quotient >> 12;
  
    integer = integer << 12;

    return op1 - fixedMul( integer, op2 );    
  }  
  
  public static int fixedSqrt( int value )
  {
    // Newton's method: starts at (value + 1.0) / 2 and averages step with value / step eight
    // times. For 4.0 (16384) the first guess is 10240 (2.5), then 8396, closing on 8192 (2.0).
    // Zero ends at 8 rather than 0, which is why vectorLength checks for it.
    int step = (value + 4096) >> 1;
  
    for( int j = 0; j < 8; j++ )
    {
      step += fixedDiv( value, step );
      step = step >> 1;
    }
  
    return step;
  }
  
  public static int fixedSin( int value )
  {  
  	// The input is reduced into [0, circle2) by fixedRem and folded into [0, quater] using the
  	// symmetries of sine, with sign marking the upper half; the folded value feeds the odd
  	// polynomial remainder * (1.0 + r2 * (part_1 + part_0 * r2)), with r2 the remainder squared.
  	// An input of 0 gives 0.
  	int circle2 = 25734;  
  	int half = circle2 >> 1;  
  	int quater = circle2 >> 2;  
  	int remainder = fixedRem( value, circle2 );
    int sign = 1;
  	
  	if ( remainder > quater && remainder <= half )  
  	{    
  	  remainder = half - remainder;  
  	}
  	else if ( remainder > half && remainder <= half + quater )
  	{    
  	  remainder = remainder - half;
  	  sign = -1;                                                 
  	}    
  	else if ( remainder > half + quater )
  	{    
  	  remainder = circle2 - remainder;
  	  sign = -1;    
  	}
    
  	int pwreme = fixedMul( remainder, remainder );
  	int part_0 = 31;  
  	int tmp = fixedMul( part_0, pwreme );    
  	int part_1 = -680;
  	tmp += part_1;
  	tmp = fixedMul( tmp, pwreme );
  	tmp += 4096;
  	
  	int result = fixedMul( tmp, remainder );
    
    return sign * result;
  }
  
  public static int fixedCos( int value )
  {
  	// Folded like fixedSin but with cosine's signs: the second and third quarters come back
  	// negative and the fourth mirrors to positive. The second test's range up to half is already
  	// taken by the first branch, so it covers (half, half + quater]. The even polynomial gives
  	// exactly 4096, 1.0, for an input of 0.
  	int circle2 = 25734;  
  	int half = circle2 >> 1;  
  	int quater = circle2 >> 2;  
  	int remainder = fixedRem( value, circle2 );
    int sign = 1;
    	
  	if ( remainder > quater && remainder <= half )  
  	{    
  	  remainder = half - remainder;
  	  sign = -1;
  	}
  	else if ( remainder > quater && remainder <= half + quater )
  	{
  	  remainder -= half;
  	  sign = -1;
  	}
  	else if ( remainder > half + quater )
  	{
  	  remainder = circle2 - remainder;
  	}
    
  	int pwreme = fixedMul( remainder, remainder );
  	int part_0 = 145;
  	int tmp = fixedMul( part_0, pwreme );
  	int part_1 = -2034;
  	tmp += part_1;
  	tmp = fixedMul( tmp, pwreme );
  	tmp += 4096;
    
    return sign * tmp;
  }  
  
  public static int fixedAtan( int value )
  {
  	// Odd polynomial in Horner form with no range reduction: value * (part_4 + r2 * (part_3 + r2 *
  	// (part_2 + r2 * (part_1 + part_0 * r2)))), with r2 the square of value; 0 gives 0 and the
  	// sign follows value.
  	int pwreme = fixedMul( value, value );
  	int part_0 = 85;  
  	int tmp = fixedMul( part_0, pwreme );
  	int part_1 = -348;
  	tmp += part_1;
  	tmp = fixedMul( tmp, pwreme );
  	int part_2 = 737;  
  	tmp += part_2;  
  	tmp = fixedMul( tmp, pwreme );
  	int part_3 = -1352;  
  	tmp += part_3;  
  	tmp = fixedMul( tmp, pwreme );
  	int part_4 = 4095;  
  	tmp += part_4;  
  	int result = fixedMul( tmp, value );
  
    return result;
  }

    /**
     * Allocates a new three-element array outside the pool; crossProduct relies on this to
     * snapshot operands that alias its destination.
     */
    public static int[] copyVector(int[] source)
	{
		int[] dest = new int[3];			

		System.arraycopy(source,0, dest, 0, 3);

		return	dest;
	}
  
  // **** VECTOR3D UTILS ***
  private static int[][] vectors;
  /**
   * vectors holds the pooled three-element arrays and vector_top indexes the next one to hand out;
   * popVector and pushVector must pair in LIFO order, and popping more than the pool size fails
   * with an out-of-bounds index of -1.
   */
  private static int vector_top;

    /**
     * Allocates outside the pool, so the result needs no pushVector.
     */
    public static int[] newVector( int x, int y, int z )
    {
        int[]    vector;

        vector = new int[3];        

        vector[0] = x;
        vector[1] = y;
        vector[2] = z;      

        return vector  ;
    }
  
  /**
   * Replaces any previous pool with size fresh arrays and points vector_top at the last slot, so
   * popVector hands them out from the end.
   */
  public static void initPool( int size )
  {
  	vectors = new int[size][];  
  	
  	for( int i = 0; i < vectors.length; i++ )
  	{
  	  vectors[i] = new int[3];  
  	}
  	
  	vector_top = vectors.length - 1;  
  }    
    
  public static int[] popVector()
  {
  	// The array is zeroed before it is handed out, so callers start from (0, 0, 0).
  	int vector[] = zeroVector( vectors[vector_top] );      
    
    vector_top--;
    
    return vector;
  } 
  
  public static int[] allocVector( int x, int y, int z )
  {
  	int vector[] = popVector();
  
    vector[0] = x;    
    vector[1] = y;
    vector[2] = z;
    
    return vector;     
  }  
  
  public static int[] cloneVector( int vector[] )
  {    
    int clone[] = popVector();  
    
    clone[0] = vector[0];
    clone[1] = vector[1];
    clone[2] = vector[2];
    
    return clone;
  }      
    
  /**
   * Puts back whatever array is passed into the slot above the top; an array other than the one
   * last popped takes that slot in the pool.
   */
  public static void pushVector( int vector[] )
  {  
  	vector_top++;
  	
    vectors[vector_top] = vector;        
  }
  
  public static int[] zeroVector( int vector[] )
  {	vector[0] = 0;    	vector[1] = 0;	vector[2] = 0;	return vector;  }
  
  public static boolean equalVectors( int op1[], int op2[] )
  { 
    // Non-short-circuit & evaluates all three comparisons; the result matches &&.
    return op1[0] == op2[0] & op1[1] == op2[1] & op1[2] == op2[2];
  }		
    
	public static int vectorLength(int[] operand)
	{
		int the_result=0;
		// Sum of squares then square root: (3.0, 4.0, 0) gives 9.0 + 16.0 = 25.0 and a length of
		// 5.0. A zero sum skips fixedSqrt, which would return a small nonzero value.
		int r = fixedMul(operand[0],operand[0]) + fixedMul(operand[1],operand[1]) + fixedMul(operand[2],operand[2]);
		if (r!=0)
		{
			the_result = fixedSqrt(r);
		}
		return the_result;
	}
		
	public static int[] normalizeVector(int[] source,int[] dest)
	{
		int len;

		len = vectorLength(source);

		// A zero-length source leaves dest unchanged, avoiding division by zero in fixedDiv.
		if(len==0)
			return(dest);

		return divideVector(source,len,dest);
	}
  	
	public static int[] addVectors(int[] operand1, int[] operand2, int[] dest)
	{
			dest[0] = operand1[0] + operand2[0];
			dest[1] = operand1[1] + operand2[1];
			dest[2] = operand1[2] + operand2[2];

		return dest;
	}

	public static int[] subtractVectors(int[] operand1, int[] operand2, int[] dest)
	{
			dest[0] = operand1[0] - operand2[0];
			dest[1] = operand1[1] - operand2[1];
			dest[2] = operand1[2] - operand2[2];

		return dest;
	}

	public static int[] scaleVector(int[] operand, int scale, int[] dest)
	{
		dest[0] = fixedMul(operand[0],scale);
		dest[1] = fixedMul(operand[1],scale);
		dest[2] = fixedMul(operand[2],scale);

		return dest;
	}

	public static int[] divideVector(int[] operand, int scale, int[] dest)
	{
		dest[0] = fixedDiv(operand[0],scale);
		dest[1] = fixedDiv(operand[1],scale);
		dest[2] = fixedDiv(operand[2],scale);

		return dest;
	}

	public static int dotProduct(int[] operand1, int[] operand2)
	{
		return fixedMul(operand1[0],operand2[0])
			 + fixedMul(operand1[1],operand2[1])
			 + fixedMul(operand1[2],operand2[2]);
	}

	public static int[] crossProduct(int[] operand1, int[] operand2, int[] dest)
	{
		// With the copies below, dest may be one of the operands, as in crossProduct(a, b, a).
		int[] op1=operand1;
		int[] op2=operand2;

		// copy the operands that share storage with the destination
		if (operand1 == dest)
		{
			op1=copyVector(operand1);
		}
		if (operand2 == dest)
		{
			op2=copyVector(operand2);
		}

			dest[0] =  fixedMul(op1[1],op2[2])
								 - fixedMul(op1[2],op2[1]);
			dest[1] =  fixedMul(op1[2],op2[0])
								 - fixedMul(op1[0],op2[2]);
			dest[2] =  fixedMul(op1[0],op2[1])
								 - fixedMul(op1[1],op2[0]);

		return dest;
	}

	/**
	 * Returns, in fixed point, the fraction of delta at which a bound is met: each moving axis
	 * gets the fraction to reach the bound it heads for, the first moving axis sets the result and
	 * a later one replaces it only when smaller and not negative; 0 when nothing moves. It pops
	 * and pushes one pool vector, so the pool needs room.
	 */
	public static int sweepSlide(int[] position, int[] delta, int[] box_min, int[] box_max, int[] result_pos)
	{
		int[] coll_time=popVector();
		int 		ret_val=0;
		int[]		is_stop={1,1,1};
		int 		first_iter=1;

		int 		time;

		for (int i=0; i<3; i++)
		{
			if (delta[i]<0)
			{
				coll_time[i]=fixedDiv((box_min[i]-position[i]),delta[i]);
				result_pos[i]=box_min[i];
				is_stop[i]=0;
				time=coll_time[i];
			}
			else if (delta[i]>0)
			{
				coll_time[i]=fixedDiv((box_max[i]-position[i]),delta[i]);
				result_pos[i]=box_max[i];
				is_stop[i]=0;
				time=coll_time[i];
			}
			else
			{
				// A still axis keeps is_stop at 1, so this time is ignored by both tests below.
				time=ret_val;
			}

			if ((first_iter>0) && (is_stop[i]==0))
			{
				ret_val=time;
				first_iter=0;
			}
			else if ((is_stop[i]==0) && (time<ret_val))
			{
				if (time>=0)
				{
					ret_val=time;
				}
			}

		}

		for (int j=0; j<result_pos.length; j++)
		{
			// Example: x from 0 with delta 2.0 toward box_max 1.0 needs 0.5 (2048), y from 0 with
			// delta -4.0 toward box_min -1.0 needs 0.25 (1024); 0.25 wins, y keeps -1.0 stored
			// above and x becomes fixedMul(1024, 8192) = 2048, 0.5. Still axes copy position.
			if ((is_stop[j]==0) && ((coll_time[j]>ret_val) || (coll_time[j]<0)))
			{
				result_pos[j]=position[j]+fixedMul(ret_val,delta[j]);

			}
			else if (is_stop[j]>0)
			{
				result_pos[j]=position[j];
			}
		}

		pushVector(coll_time);

		return ret_val;
	}

 	/**
 	 * a is the start and b the direction; returns the fixed-point t at which a + t * b enters the
 	 * box, and 0 when the line misses or enters behind a. mp receives the entry point and hit the
 	 * outward normal of the entered face, -1.0 or 1.0 on its axis and 0 on the others.
 	 */
 	public static int clipSegment(int[] a,int[] b, int[] minbox, int[] maxbox, int[] mp, int[] hit)
	{
		int[]	                  times;
		int 		index;
		boolean	                  outside=false;
		int 		ret=0;

  //For each axis on which a lies outside the box, compute the multiple of b
  //at which the segment a+(t*b) reaches the respective boundary plane
 		times = newVector(-1 * fixedDiv(4096,4096), -1 * fixedDiv(4096,4096), -1 * fixedDiv(4096,4096));

		// times starts at -1.0 (fixedDiv(4096, 4096) is 4096), so axes where a is inside, or where
		// b is zero, cannot beat a real non-negative time.
		for (int i=0; i<3; i++)
		{
			if (a[i]<minbox[i])
			{
				outside=true;
				mp[i]=minbox[i];
				hit[i]=-1 * fixedDiv(4096,4096);
				if (b[i]!=0)	//do not compute time in unused axis
				{
					times[i] = fixedDiv((minbox[i]-a[i]),b[i]);
				}
			}
			else if (a[i]>maxbox[i])
			{
				outside=true;
				mp[i]=maxbox[i];
				hit[i]=fixedDiv(4096,4096);
				if (b[i]!=0)	//do not compute time in unused axis
				{
					times[i] = fixedDiv((maxbox[i]-a[i]),b[i]);
				}
			}
		}

		if (!outside)
		{
			//point is inside box, so ret= -1 to dicriminate from non-entering line
			ret=-1;
			// mp gets a itself, and hit is left untouched.
			System.arraycopy(a,0, mp, 0, mp.length);
		}
		else
		{
		 //the entered plane is the one with the largest time
		 index =2;
		 // Ties keep the higher axis index, since a lower one replaces it only when strictly
		 // greater.
		 if (times[1] > times[index])
		 {
			 index =1;
		 }
		 if (times[0] > times[index])
		 {
			 index =0;
		 }
		 ret=times[index];

		 //	we now know the intersecting plane and t, compute coords
		 if (ret>=0)
		 {
			for (int i=0; i<3; i++)
			{
				if (i != index)
				{
					// Example: a = (-2.0, 0, 0), b = (4.0, 0, 0), box from -1.0 to 1.0: times[0] =
					// fixedDiv(4096, 16384) = 1024, 0.25, the others stay -1.0, so axis 0 is
					// chosen, mp becomes (-1.0, 0, 0) and 1024 is returned.
					mp[i]=a[i]+fixedMul(times[index],b[i]);
					hit[i]=0; //no hit data on this plane
					// On a miss here, later axes keep whatever mp and hit held before.
					if ((mp[i]<minbox[i]) || (mp[i]>maxbox[i] ))
					{
						//intersection outside boundaries!!
						ret=0;
						break;
					}
				}
			}
		 }
		 else
		 {
			ret=0;
		 }
	 	}


		return ret;
	}

	/**
	 * Rotates in the x-y plane; tmp holds the new x until the new y is computed from the old
	 * values, so dest may be src. dest[2] is not written, so a separate dest keeps its own z.
	 */
	public static int[] rotateXY(int[] src, int angle, int[] dest)
	{
		int				sina	= fixedSin(angle);
		int				cosa	= fixedCos(angle);
				
		int tmp = fixedMul(src[0], cosa) - fixedMul(src[1], sina);// cos*src[0] - sin*src[1]
		dest[1] = fixedMul(src[0], sina) + fixedMul(src[1], cosa);
		dest[0] = tmp;

		return dest;
	}

	/**
	 * Same scheme in the z-x plane: new x = z*sin + x*cos, new z = z*cos - x*sin; dest[1] is not
	 * written.
	 */
	public static int[] rotateZX(int[] src, int angle, int[] dest)
	{
		int				sina	= fixedSin(angle);
		int				cosa	= fixedCos(angle);
				
		int tmp = fixedMul(src[2], cosa) - fixedMul(src[0], sina);// cos*src[2] - sin*src[0]
		dest[0] = fixedMul(src[2], sina) + fixedMul(src[0], cosa);
		dest[2] = tmp;

		return dest;
	}
	
    /**
     * Strict comparisons, so rectangles that only share an edge do not overlap: (0,0)-(10,10)
     * against (10,0)-(20,10) fails on 10 < 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        if (x3 < x2 && x4 > x1 && y3 < y2 && y4 > y1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	    
    /**
     * Half-open test: the point may lie on the x1 or y1 edge but not on x2 or y2, so x3 equal to
     * x2 is outside.
     */
    public static boolean pointInRect(int x1, int y1, int x2, int y2, int x3, int y3)
    {
    	if (x3 >= x1 && x3 < x2 && y3 >= y1 && y3 < y2)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
	
	/**
	 * Negates and or swaps x and y for the given code, unknown codes leaving them unchanged, then
	 * packs x in the high 32 bits and y in the low 32. The mask stops a negative y filling the
	 * high half with ones: x = 1, y = -1 packs to 0x00000001FFFFFFFF, and they come back as
	 * (int)(res >> 32) and (int)res.
	 */
	public static long transformOffset( int transform, int x, int y )
	{
		int temp;
		
		switch( transform )
		{
			case 16384:
				y = -y;
			break;
			case 16474:
				temp = x;
				x = y;
				y = temp;			
			break;
			case 8282:				
				temp = x;
				x = -y;
				y = -temp;
			break;
			case 90:				
				temp = x;
				x = y;
				y = -temp;
			break;			
			case 24666:
				temp = y;
				y = x;
				x = -temp;			
			break;
			case 8192:
				x = -x;
			break;
			case 24576:				
				y = -y;
				x = -x;
			break;
		}
		
		long res = (long)x << 32 | (long)y & 0xFFFFFFFFL;
		
		return res;
	}  
	
	/**
	 * Maps single-bit transform codes onto the seven codes transformOffset handles, one each.
	 */
	public static int rotationCode( int transform )
	{
		switch( transform ){
			case 2    : return 24666; 
			case 4    : return 24576;
			case 8    : return 90;
			case 16   : return 8192; 
			case 32   : return 8282;
			case 64   : return 16384;
			case 128  : return 16474;
		}
		
		// Unlisted transforms return 0, which transformOffset leaves untouched.
		return 0;		
	}  
  
  
    /**
     * All three font ids are registered with the same resource name.
     */
    public static void loadFonts(){
        Sprite.registerFont( new int[]{ 72 }, "/PROPORTIONAL_PLAIN_SMALL" );
        Sprite.registerFont( new int[]{ 64 }, "/PROPORTIONAL_PLAIN_SMALL" );
        Sprite.registerFont( new int[]{ 73 }, "/PROPORTIONAL_PLAIN_SMALL" );
    }

}
