// Stand-in for a.a.a.a.c, the crash-reporting kit's entry point (Fabric, not served): it takes the
// kits to start and does nothing.
package a.a.a.a;

import android.content.Context;

public class c
{
    public static void a(Context context, Object... kits) {}
}
