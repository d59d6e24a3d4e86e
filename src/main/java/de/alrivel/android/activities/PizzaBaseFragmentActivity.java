/*
 * Subclass of the base activity that adds no members of its own.
 */
package de.alrivel.android.activities;

public class PizzaBaseFragmentActivity extends PizzaBaseActivity {



}
