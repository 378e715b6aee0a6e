/*
 * Stand-in for Konfetti's KonfettiView: it keeps the parties it is asked to start and draws
 * nothing (no particle renderer here).
 */
package nl.dionsegijn.konfetti.xml;

import android.content.Context;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import nl.dionsegijn.konfetti.core.Party;

public class KonfettiView extends View {
    public final List<Party> started = new ArrayList<>();

    public KonfettiView(Context c) { super(c); }

    public void start(List<Party> parties) { started.addAll(parties); }
}
