package dev.normelio.example

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The example host app's screen: a NavHostFragment whose graph holds the Compose home screen and a
 * detail screen that the deep link example://detail opens.
 */
class ExampleActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transaction below finds its container by this id, so the view and the transaction
        // must use the same constant.
        setContentView(FragmentContainerView(this).apply { id = CONTAINER_ID })
        val navHost = NavHostFragment()
        // commitNow rather than commit, because navController is read right after and needs the
        // fragment already created. Making it the primary navigation fragment is how
        // NavigationTest finds it again through supportFragmentManager.primaryNavigationFragment.
        supportFragmentManager.beginTransaction()
            .replace(CONTAINER_ID, navHost)
            .setPrimaryNavigationFragment(navHost)
            .commitNow()
        // Routes are plain strings. With "home" as start, the back stack holds the graph's own
        // entry and then home, so navigating to detail gives a depth of 3.
        navHost.navController.graph = navHost.navController.createGraph(startDestination = "home") {
            fragment<HomeFragment>("home") { label = "Home" }
            fragment<DetailFragment>("detail") {
                label = "Detail"
                deepLink("example://detail")
            }
        }
        // The returned instance is discarded; the call creates the activity-scoped view model so
        // its init block runs.
        ViewModelProvider(this)[ExampleViewModel::class.java]
    }

    companion object {
        /**
         * Shared by the container view and the fragment transaction; changing one without the
         * other leaves the NavHostFragment without a container.
         */
        const val CONTAINER_ID = 0x7f0a0001
    }
}

/**
 * The handle is supplied by the default factory that ViewModelProvider(this) uses for an activity.
 */
class ExampleViewModel(private val handle: SavedStateHandle) : ViewModel() {

    /**
     * Starts at "ready", and nothing in this class changes it.
     */
    val status: StateFlow<String> = MutableStateFlow("ready")

    init {
        // Puts "user_id" into saved state each time the view model is constructed.
        handle["user_id"] = "42"
    }
}

class HomeFragment : Fragment() {

    /**
     * Hosts the Compose home screen inside a fragment destination by wrapping it in a ComposeView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { HomeScreen() } }
}

class DetailFragment : Fragment() {

    /**
     * The detail destination is a plain TextView, with no Compose content.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { text = "Detail" }
}

@Composable
fun HomeScreen() {
    // Counts button presses; after seven taps its mutableStateOf holds 7, which ComposeStateTest
    // looks for.
    var taps by remember { mutableStateOf(0) }
    var seconds by remember { mutableStateOf(0) }
    // Keyed on Unit, the effect starts once when HomeScreen enters composition and is cancelled
    // when it leaves. Each pass raises seconds, so the screen recomposes about once a second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            seconds++
        }
    }
    Column {
        // The "title" tag and this text are what SemanticQueryTest's testTag and text selectors
        // match.
        Text("NormeLio example", Modifier.testTag("title"))
        Button(onClick = { taps++ }) {
            Icon(Icons.Filled.Add, contentDescription = "Add")
            Text("Tap")
        }
        Text("Taps: $taps, up for $seconds s")
        // The "items" list holds 30 rows, the total_items_count that LazyListProfileTest expects.
        LazyColumn(Modifier.testTag("items")) {
            items(30) { Text("Item $it", Modifier.padding(8.dp)) }
        }
    }
}
