/*
 * Bundles an icon string, a name and a click action.
 */
package uk.co.evbenor.remote

class Tile(val icon: String, val name: String, val onClick: () -> Unit)
