/*
 * Holds one protocol buffer message's fields and fills them in a(c), which reads tags in a loop
 * until tag 0 or until input.b refuses an unknown tag. Tags follow the layout of field number
 * times 8 plus wire type, so 10 is field 1 length-delimited and 24 is field 3 varint.
 */
package com.google.android.gms.c;

// Protocol buffer message read field by field from its wire tags.
public final class j extends f
{
  public String b;
  public String c;
  public long d;
  public String e;
  public long f_3;
  public long g;
  public String h_3;
  public String i_3;
  public String j;
  public String k;
  public String l;
  public int m;
  public i[] n;
  
  public j()
  {
    this.b = "";
    this.c = "";
    this.d = 0L;
    this.e = "";
    this.f_3 = 0L;
    this.g = 0L;
    this.h_3 = "";
    this.i_3 = "";
    this.j = "";
    this.k = "";
    this.l = "";
    this.m = 0;
    this.n = i.b();
    this.a = -1;
  }
  
  public static j a(byte[] data)
  {
    return f.a(new j(), data);
  }
  
  @Override
  public final f a(c input)
  {
    for (;;)
    {
      int tag = input.a();
      switch (tag)
      {
        // Field number 0 is never valid, so tag 0 ends the loop.
        case 0: 
          return this;
        case 10: 
          this.b = input.d();
          break;
        case 18: 
          this.c = input.d();
          break;
        case 24: 
          this.d = input.b();
          break;
        case 34: 
          this.e = input.d();
          break;
        case 40: 
          this.f_3 = input.b();
          break;
        case 48: 
          this.g = input.b();
          break;
        case 58: 
          this.h_3 = input.d();
          break;
        case 66: 
          this.i_3 = input.d();
          break;
        case 74: 
          this.j = input.d();
          break;
        case 82: 
          this.k = input.d();
          break;
        case 90: 
          this.l = input.d();
          break;
        case 96: 
          this.m = input.c();
          break;
        case 106: 
          // Repeated message field: append the newly read entries to the existing array
          int count = h.a(input, 106);
          int length;
          if (this.n == null) {
            length = 0;
          } else {
            length = this.n.length;
          }
          i[] array = new i[count + length];
          if (length != 0) {
            System.arraycopy(this.n, 0, array, 0, length);
          }
          // With 2 old entries and count 3, slots 2 and 3 are filled in the loop, each followed by
          // a discarded tag read, and slot 4 after it, leaving the next tag to the outer loop.
          while (length < array.length - 1)
          {
            array[length] = new i();
            input.a(array[length]);
            input.a();
            length++;
          }
          array[length] = new i();
          input.a(array[length]);
          this.n = array;
          break;
        default: 
          // When input.b returns false for an unknown tag, parsing stops and keeps the fields read
          // so far.
          if (!input.b(tag)) {
            return this;
          }
          break;
      }
    }
  }
}
