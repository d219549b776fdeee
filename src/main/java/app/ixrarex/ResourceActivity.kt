package app.ixrarex

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

/** Hosts ResourceFragment for the resource "entity_id", as a step of the learning path "lp_id" when there is one. */
class ResourceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(android.R.id.content, ResourceFragment().apply {
            arguments = bundleOf("resource_id" to intent.getStringExtra("entity_id"),
                "parent_lp_id" to (intent.getStringExtra("lp_id")?.toIntOrNull() ?: 0))
        }).commit()
    }
}
