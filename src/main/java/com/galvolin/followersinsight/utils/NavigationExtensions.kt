/*
 * Wires a bottom navigation bar to several navigation graphs at once. For each graph, a
 * NavHostFragment is found by its tag or created and added. select then attaches only the chosen
 * host, makes it primary so back presses go to it, and publishes its NavController through the
 * returned LiveData. The bar's current item is selected first and handed the launch intent's deep
 * link.
 */
package com.galvolin.followersinsight.utils

import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * One NavHostFragment per graph in the container, each kept with its back stack; the selected
 * item's host is shown. The menu's item ids are the graphs' ids.
 */
fun BottomNavigationView.setupNavigation(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    val selectedNavController = MutableLiveData<NavController>()
    val hosts = navGraphIds.mapIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        // Reusing the tagged host after recreation keeps its back stack instead of adding a
        // duplicate.
        val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(navGraphId).also {
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        host.navController.graph.id to host
    }.toMap()

    fun select(graphId: Int) {
        val transaction = fragmentManager.beginTransaction()
        hosts.forEach { (id, host) ->
            if (id == graphId) transaction.attach(host).setPrimaryNavigationFragment(host)
            else transaction.detach(host)
        }
        transaction.commitNow()
        // getValue throws when the id has no host, as when a menu item's id is not one of the
        // graphs' ids.
        selectedNavController.value = hosts.getValue(graphId).navController
    }

    select(selectedItemId)
    selectedNavController.value?.handleDeepLink(intent)
    setOnNavigationItemSelectedListener { item ->
        select(item.itemId)
        true
    }
    return selectedNavController
}
