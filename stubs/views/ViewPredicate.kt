// Stand-in for Flutter's view filter: decides whether a view is one of the given classes.
package views

import android.view.View

interface ViewPredicate {
    fun isInstanceOfAny(view: View): Boolean
}
