package com.google.android.gms.c;

import java.util.Set;

// Collects a connection result for each API and completes the task once all of them have arrived.
public final class r{
  private final com.google.android.gms.d.c<Void> b = new com.google.android.gms.d.c<>();
  
  private int c;
  
  private boolean d = false;
  
  private final android.support.v4.util.ArrayMap<p<?>, com.google.android.gms.common.a_2> a = new android.support.v4.util.ArrayMap<>();
  
  public r(Iterable<? extends com.google.android.gms.common.api.d<?>> paramIterable)
  {
    for (com.google.android.gms.common.api.d<?> api : paramIterable)
    {
      this.a.put(api.b(), null);
    }
    this.c = this.a.keySet().size();
  }
  
  public final Set<p<?>> a()
  {
    return this.a.keySet();
  }
  
  public final void a(p<?> key, com.google.android.gms.common.a_2 result)
  {
    this.a.put(key, result);
    this.c -= 1;
    if (!result.b()) {
      this.d = true;
    }
    if (this.c == 0) {
      if (this.d) {
        this.b.a(new com.google.android.gms.common.api.l(this.a));
      } else {
        this.b.a((Void) null);
      }
    }
  }
  
  public final com.google.android.gms.d.b_2<Void> b()
  {
    return this.b.a();
  }
  
  public final void c()
  {
    this.b.a((Void) null);
  }
}
