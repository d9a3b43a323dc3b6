package adam;

/**
 * One tagged 64-bit word, either a capability or typed data. For data, the low 9 tag bits are
 * flags and bits 9-14 hold the type id. For a capability, the tag holds finger in bits 0-4, len in
 * bits 5-8 and bs in bits 9-14, and data holds the address in bits 0-33, pID in bits 34-49, squid
 * in bits 50-54 and type in bits 55-63.
 */
public class AdamData {

  private long data;
  /**
   * A float value lives only here, and data stays 0. rawData converts it to its bit pattern.
   */
  private double fpData; //redundant data representation between fp and integer
  private int tag;
  private boolean capability; // defaults to false, which is data

  // data record
  private static final short wordType = 6;  // one word
  private static final short pintType = 5;  // two ints in a longword
  private static final short pshortType = 4;  // four shorts in a longword
  private static final short pcharType = 3;  // four 16-bit characters in a longword
  private static final short floatType = 2; // floating point numbers
  private static final short OSType = 1;  // obsolete
  private static final short typeIDFsize = 6;

  // data tag bits
  private static final int validType = 1;
  public static final int dVALID = 1;
  private static final int mutableType = 2;
  public static final int dMUTABLE = 2;
  private static final int primaryType = 4;
  public static final int dPRIMARY = 4;
  private static final int overflowType = 8;
  public static final int dOVERFLOW = 8;
  private static final int typeDepTagFsize = 9;
  
  // type dependent tag field
  public static final int defaultDataTag = 0x7; // valid, mutable and primary
  public static final int cENVCAP = 0x1;
  public static final int cINCONLY = 0x2;
  public static final int cVALID = 0x4;
  public static final int cMARKED = 0x8;
  public static final int cREAD = 0x10;
  public static final int cWRITE = 0x20;
  public static final int cUNCOPYABLE = 0x40;
  public static final int cOWNER = 0x80;
  public static final int cPRIMARY = 0x100;

  // capability field sizes, in bits
  public static final short bsFsize = 6;
  public static final short lenFsize = 4;
  public static final short fingerFsize = 5;
  public static final short capTagFsize = 9;
  public static final short squidFsize = 5;
  public static final short pIDFsize = 16;
  public static final short adrFsize = 34;

  public AdamData(short bs, short len, short finger, int tagType, short squid, int pID,
		  long address)
  {
    capability = true;

    // Each field is masked to its width before shifting. Example: bs=3, len=2, finger=1 gives 3<<9
    // | 2<<5 | 1 = 1601.
    tag=   ((bs &  ((1<<bsFsize)-1))
		<<(lenFsize+fingerFsize))
      | ((len& ((1<<lenFsize)-1))
		<<fingerFsize)
      | (finger&((1<<fingerFsize)-1));

    // Bits above each field's width are dropped, so an oversized address or pID cannot spill into
    // the neighbouring field.
    data = address & ((1L<<(long)adrFsize)-1)
      | (((long)(pID&((1L<<(long)pIDFsize)-1L)))<<(long)(adrFsize))
      | (((long)(squid&((1L<<(long)squidFsize)-1L)))<<(long)(adrFsize+pIDFsize))
      | (((long)(tagType&((1L<<(long)capTagFsize)-1L)))<<(long)(adrFsize+pIDFsize+squidFsize));
  }

  public AdamData( double fpDat, int tags ) {
    capability = false;
    fpData = fpDat;
    data = 0L;
    // Flags are cut to 9 bits and the type id is placed above them. Example: tags 7 with floatType
    // gives 7 | 2<<9 = 1031.
    tag = (tags & 0x1ff) | (floatType<<capTagFsize);
  }
  
  public AdamData( long wordData, int tags ) {
    capability = false;
    data = wordData;
    fpData = 0.0; // don't used fp data case
    tag = (tags & 0x1ff) | (wordType<<capTagFsize);
  }

  public AdamData( int pintHi, int pintLo, int tags ) {
    capability = false;
    // pintLo is masked so its sign extension does not overwrite the high int. Example: (1, -1)
    // gives 0x00000001FFFFFFFF.
    data = ((long)(pintHi))<<32 | (pintLo&0xFFFFFFFFL);
    fpData = 0.0; // don't used fp data case
    tag = (tags & 0x1ff) | (pintType<<capTagFsize);
  }
  
  public AdamData( short pshortHiHi, short pshortHiLo, short pshortLoHi, short pshortLoLo, int tags ) {
    capability = false;
    // The top short needs no mask because its sign-extension bits shift out past bit 63.
    data = ((long)pshortHiHi)<<48 | (((long)pshortHiLo)&0xFFFFL)<<32 | (((long)pshortLoHi)&0xFFFFL)<<16 | (pshortLoLo&0xFFFFL);
    tag = (tags & 0x1ff) | (pshortType<<capTagFsize);
  }
  
  public AdamData( int pcharHiHi, int pcharHiLo, int pcharLoHi, int pcharLoLo, int tags ) {
    capability = false;
    data = ((long)(pcharHiHi&0xFFFF))<<48 | ((long)(pcharHiLo&0xFFFF))<<32 | ((long)(pcharLoHi&0xFFFF))<<16 | (pcharLoLo&0xFFFF);
    tag = (tags & 0x1ff) | (pcharType<<capTagFsize);
  }
  
// modify the caps tag field, but don't let the user change the type code
  public void dSetTag( int newtag ) { // DANGEROUS! ONLY USE IN SPECIAL CASES
    // Keeps every bit above the low 9, so the type id or bs field survives.
    int temp = tag & ~(0x1ff);
    tag = (temp | (newtag & 0x1ff));
  }

  public boolean isCap() {
    return capability;
  }
  
  public int tagVal() {
    return tag;
  }
  
  // start address of the segment the capability points into
  public long capBeginning() {
    short B=tagBS();
    int L=tagLen();
    short F=tagFinger();
    long A=capBase();
    
    long beginning;
    
    // bs 63 is a special case in which finger counts elements, not blocks.
    if (B==63) { // length and finger are in elements
      beginning=A-F;
      return beginning;
    } 
    // Subtraction binds tighter than ^, so this clears the low B bits of A and then steps back F
    // blocks of 2^B. Example: B=4, A=0x123, F=2 gives 0x120 - 32 = 0x100.
    beginning=(A&((((long)1)<<B)-1 ^ -1))-F*(1L<<B);
    return beginning;
  }
  
  // tabulate the various capability fields
  public short tagBS() {
    return (short)((tag>>(lenFsize+fingerFsize))&((1<<bsFsize)-1));
  }
  
  public short tagLen() {
    return (short)((tag>>fingerFsize)&((1<<lenFsize)-1));
  }
  
  public short tagFinger() {
    return (short)(tag&((1<<fingerFsize)-1));
  }
  
  public long capBase() {
    return (data&((((long)1)<<adrFsize)-1));
  }
  
  public int capPID() {
    return (int)(data>>(long)adrFsize)&((1<<pIDFsize)-1);
  }
  
  public int capType() {
    return (int)(data>>(long)(adrFsize+pIDFsize+squidFsize))&((1<<capTagFsize)-1);
  }

  public void capSetType(int type) {
    // The mask has 55 one bits, so only the 9 type bits at the top are cleared.
    long temp = data & 0x7fffffffffffffL; // clear upper 9 bits
    this.data = temp | ((type&((1L<<(long)capTagFsize)-1))<<(long)(adrFsize+pIDFsize+squidFsize));
  }
  
  public short capSquid() {
    return (short)((data>>(long)(adrFsize+pIDFsize))&((1L<<(long)squidFsize)-1L));
  }
  
  // return data as a float
  public double floatVal() {
    // This only warns. fpData is still returned.
    if (capability || extDTagType(tag) != floatType) {
      System.out.println("float data operation attempt on capability or non-float");
    }
    return fpData;
  }

  public long rawData() {
    if( isCap() ) {
      return data;
    } 
    else if( extDTagType(tag) == floatType) {
      // Floats are exported as their raw IEEE bits so that forceIntData can restore them exactly.
      return Double.doubleToRawLongBits(fpData);
    } else {
      return data;
    }
  }

  public int rawTag() {// raw access
    return tag;
  }

  // these 2 routines perform serialization of the data to maintain it's raw
  // data value. forceCap and forceIntData should be used together. either
  // one used without the other is incorrect. Use of these methods should be
  // very rare.
  public void forceCap( long data_, int tag_) {
    this.capability = true;
    this.data = data_;
    this.tag = tag_;
  }

  public void forceIntData( long data_, int tag_) {
    this.capability = false;
    this.tag = tag_;
    if( extDTagType(tag) == floatType ) {
      fpData = Double.longBitsToDouble(data_);
    } else {
      this.data = data_;
    }
  }

  // return data as a long
  public long wordVal() {
    // Warns and prints a stack trace for anything that is not a word, but still returns data.
    if ((capability || extDTagType(tag)!=wordType)){
      System.out.println("data operation attempt on capability");
	Throwable throwaway = new Throwable();
	throwaway.printStackTrace();
    }
    return data;
  }
  
  // tabulate the various data tags
  public boolean dTagValid() { return dTagValid(this); }
  public boolean dTagMutable() { return dTagMutable(this); }
  public boolean dTagPrimary() { return dTagPrimary(this); }
  public boolean dTagOverflow() { return dTagOverflow(this); }

  //return various parts of the data in a number of formats
  public int pintHiVal() {
    return (int)((data>>32)&0xFFFFFFFF);
  }  
  public int pintLoVal() {
    return (int)(data&0xFFFFFFFF);
  }
  public short pshortLoLoVal() {
    return (short)(data&0xFFFF);
  }
  public short pshortLoHiVal() {
    return (short)((data>>16)&0xFFFF);
  }
  public short pshortHiLoVal() {
    return (short)((data>>32)&0xFFFF);
  }
  public short pshortHiHiVal() {
    return (short)((data>>48)&0xFFFF);
  }
  public int pcharLoLoVal() {
    return ((int)(data)&0xFFFF);
  }
  public int pcharLoHiVal() {
    return ((int)(data>>16)&0xFFFF);
  }
  public int pcharHiLoVal() {
    return ((int)(data>>32)&0xFFFF);
  }
  public int pcharHiHiVal() {
    return ((int)(data>>48)&0xFFFF);
  }
  
  
  // routines that do semantics
  public boolean isCapLegal() { return isCapLegal(this); }
  public AdamData addToCap( long offset ) { return addToCap(this, offset); }

  public boolean isWordType() { 
    if( capability ) return false;
    
    return (extDTagType(tag) == wordType);
  }
  public boolean isPintType() { 
    if( capability ) return false;
    
    return (extDTagType(tag) == pintType);
  }
  public boolean isPshortType() { 
    if( capability ) return false;
    
    return (extDTagType(tag) == pshortType);
  }
  public boolean isPcharType() {
    if( capability ) return false;
    
    return (extDTagType(tag) == pcharType);
  }
  public boolean isFloatType() { 
    if( capability ) return false;
    
    return (extDTagType(tag) == floatType);
  }

  public void setTags(int tags) {
    tag = tags;
  }

  /**
   * Any two capabilities match. Data words match on type id alone, ignoring flags.
   */
  public boolean typesMatch(AdamData ad) {
    if (ad.isCap()){
      if (capability)
	return true;
      else
	return false;
    }
    else {
      if (!capability && extDTagType(tag) == extDTagType(ad.tagVal()))
	return true;
      else
	return false;
    }
  }
  
  /**
   * Data is equal only when the whole tag, flags included, is equal.
   */
  public boolean equals(AdamData ad) {
    if (capability){ // comparing capbilities
      if (!ad.isCap())
	return false;
      else if (ad.tag==tag && ad.data==data)
	return true;
      return false;
    }
    else { // comparing data
      if (ad.isCap())
	return false;
      else if (ad.tag != tag)
	return false;
      else {
	if (extDTagType(tag)==extDTagType(ad.tagVal())){
	  switch (extDTagType(tag)) {
	  case wordType: // all the integer comparisons
	  case pintType:
	  case pshortType:
	  case pcharType:
	  case OSType:
	    return (ad.wordVal()==data);
	  case floatType:
	    return (ad.floatVal()==fpData);
	  default:
	    System.out.println("tag value between comparison types match but is unknown to the system");
	    return false;
	  }
	} else {  // types don't match, so if we're here something is wrong!!
	  return false;
	}
      }
    }
  }

  /**
   * A null argument throws NullPointerException at getClass.
   */
  public boolean equals(Object ao) {
    
    if (!(ao.getClass().getName()).equals(this.getClass().getName())) {
    	return false;
    } 
    AdamData ad = (AdamData) ao;

    if (capability){ // comparing capbilities
      if (!ad.isCap())
	return false;
      else if (ad.tag==tag && ad.data==data)
	return true;
      return false;
    }
    else { // comparing data
      if (ad.isCap())
	return false;
      else if (ad.tag != tag)
	return false;
      else {
	if (extDTagType(tag)==extDTagType(ad.tagVal())){
	  switch (extDTagType(tag)) {
	  case wordType: // all the integer comparisons
	  case pintType:
	  case pshortType:
	  case pcharType:
	  case OSType:
	    return (ad.wordVal()==data);
	  case floatType:
	    return (ad.floatVal()==fpData);
	  default:
	    System.out.println("tag value between comparison types match but is unknown to the system");
	    return false;
	  }
	} else {  // types don't match, so if we're here something is wrong!!
	  return false;
	}
      }
    }
  }

  // make a pretty string that describes the Data
  public String descString() {
    if( capability ) {
      return  "PID: 0x"+Integer.toHexString(capPID()).toUpperCase()+
	" base: 0x"+Long.toHexString(capBase()).toUpperCase();
    } else if( isFloatType() ) {
      return Double.toString(floatVal())+"f";
    } else if( isWordType() ) {
      return "0x"+Long.toHexString(wordVal()).toUpperCase()+"L";
    } else if( isPintType() ) {
      return "0x"+Integer.toHexString(pintHiVal()).toUpperCase()+":0x"+
	Integer.toHexString(pintLoVal()).toUpperCase();
    } else if( isPshortType() ) {
      return "0x"+Integer.toHexString(pshortHiHiVal()&0xFFFF).toUpperCase()+":0x"+
	Integer.toHexString(pshortHiLoVal()&0xFFFF).toUpperCase()+":0x"+
	  Integer.toHexString(pshortLoHiVal()&0xFFFF).toUpperCase()+":0x"+
	    Integer.toHexString(pshortLoLoVal()&0xFFFF).toUpperCase();
    } else {
      char dVal[] = {(char)pcharHiHiVal(),(char)pcharHiLoVal(),
		     (char)pcharLoHiVal(),(char)pcharLoLoVal() };
      return new String(dVal);
    }
  }


  /////////// internal functions
  public static int extDTagType( int tag ) { return ((tag>>capTagFsize)&((1<<typeIDFsize)-1)); }
  public static int extDTypeDepTag( int tag ) { return ((tag)&((1<<typeDepTagFsize)-1)); }
  public static boolean dTagValid(AdamData ad) {return ((ad.tag&validType) == validType); }
  public static boolean dTagMutable(AdamData ad) {return ((ad.tag&mutableType) == mutableType); }
  public static boolean dTagPrimary(AdamData ad) {return ((ad.tag&primaryType) == primaryType); }
  public static boolean dTagOverflow(AdamData ad) {return ((ad.tag&overflowType) == overflowType); }
  
  /**
   * For bs 63, the finger must be below L+1 elements. Otherwise A must lie in [beginning,
   * beginning + 2^B*(L+1)). Example: B=4, L=2, F=2, A=0x123 gives the range 0x100 to 0x130, so the
   * capability is legal.
   */
  public static boolean isCapLegal(AdamData ad) { 
    short B=ad.tagBS();
    int L=ad.tagLen();
    short F=ad.tagFinger();
    
    long A=ad.capBase();
    
    if (B==63) { // length and finger are in elements
      // ++L changes only the local copy.
      if (F>=++L)
	return false;
      else
	return true;
    } else {
      long beginning = (A&((((long)1)<<B)-1 ^ -1))-F*(1L<<B);
      long length = (1L << B) * (L+1);
      long end = beginning + length;
      
      /* We finally check that beginning <= A && A < end,
       * and we have a possible incursion into sign extension
       * here. but we're going to assume it's an unsigned interpretaton.
       * In the event both are signed or unsigned, it can be safely
       * compared like this without falling into the sign trap.
       */
      if (A>=beginning && A<end)
	return true;
      else
	return false;
    }
  }
  /**
   * Segment length in bytes, or in elements when bs is 63. Example: B=4, L=2 gives 48.
   */
  public long capSegmentSize() {
    short B=tagBS();
    short L=tagLen();
    long base=capBase();

    if (B==63) { // length and finger are in elements
      return (long)L+1;
    } else {
      return (1L<<B)*((long)(L+1));
    }
  }
  
  public static AdamData addToCap( AdamData ad, long offset ) { 
    short B=ad.tagBS();
    short L=ad.tagLen();
    short F=ad.tagFinger();
    long A=ad.capBase();

    // Returns the same object, not a copy, so changes to the result also change the argument.
    if (offset==0){ // this is a NOP, since is no displacement. 
                    // this happens a lot. e.g. when fetching to the same address as push
      return ad;
    }

    long F2;
    if (B==63) { // length and finger are in elements
      F2=F+offset;
    } else {
      long beginning = (A&((((long)1)<<B)-1 ^ -1))-F*(1L<<B);
      long newOff = A + offset;
      // The new finger is the block index of the new address counted from the segment start.
      // Example: continuing the isCapLegal example, offset 0x10 gives (0x133-0x100)>>4 = 3, which
      // exceeds L=2, so null is returned.
      F2 = (newOff-beginning)>>B;
    }
    
    /* check first for a finger within range */    
    if (F2>L || F2<0) {
      // null signals a result outside the segment.
      return null;
    }

    /* we use the address instead, which allows us to deal with messy
         capabilities. This is also faster than doing it through the 
	 finger. */
    AdamData retVal = new AdamData(B,L,(short)F2,ad.capType(),ad.capSquid(),ad.capPID(),A+offset);

    if (retVal.isCapLegal())
      return retVal;
    else
      return null;
  }

  /**
   * The word constructed here is a placeholder that the force methods overwrite entirely. A float
   * is copied through its raw bits.
   */
  public AdamData deepCopy( ) {
    AdamData newdat = new AdamData(0L, 0);

    if( this.isCap() ) {
      newdat.forceCap( this.data, this.tag );
    } else {
      newdat.forceIntData( this.rawData(), this.rawTag() );
    }

    return newdat;
  }

  // provide adequate hashing for AdamData words to work in a hash table
  public int hashCode() {
    // Hashes the same tag and value fields that equals compares.
    if( this.isFloatType() ) {
      return hash(Double.doubleToRawLongBits(this.fpData))^hash(this.tag);
    } else {
      return hash(this.data)^hash((long)this.tag&0xFFFFFFFFL);
    }
  }

 // mixes the bytes of the key into a 32-bit hash value
  int hash( long k )
    {
       int len = 4;
       int a,b,c;
       int len2 = 8;
       a = b = 0x9e3779b9;  /* the golden ratio; an arbitrary value */
       c = 0x13579abd;           /* the previous hash value */
       c += len2;
       b += (int)((k&0x7f00000000000000L)>>32); b += (int)((k&0xff000000000000L)>>32); b += (int)((k&0xff0000000000L)>>32); b += (int)((k&0xff00000000L)>>32);
       a += (int)(k&0xff000000L); a += (int)(k&0xff0000L); a += (int)(k&0xff00L); a += (int)(k&0xffL);

 /*------------------------------------------- handle most of the key */

       a -=b; a -=c; a ^= (c>>13);
       b -=c; b -=a; b ^= (a<<8);
       c -=a; c -=b; c ^= (b>>13);
       a -=b; a -=c; a ^= (c>>12);
       b -=c; b -=a; b ^= (a<<16);
       c -=a; c -=b; c ^= (b>>5);
       a -=b; a -=c; a ^= (c>>3);
       b -=c; b -=a; b ^= (a<<10);
       c -=a; c -=b; c ^= (b>>15);

   /*-------------------------------------------- report the result */
       return c;
    }

}
