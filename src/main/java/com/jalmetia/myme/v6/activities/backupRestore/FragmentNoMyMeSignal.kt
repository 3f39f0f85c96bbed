/*
 * Backup step screen that only inflates the no-signal layout, passing false so the fragment
 * manager adds the view, and holds no state.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalmetia.myme.R

class FragmentNoMyMeSignal : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.backup_fragment_no_myme_signal, container, false)
    }
}
