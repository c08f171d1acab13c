/**
 * Callbacks for posting a status string and reporting a new wshift value.
 */
interface AnimationListener {
  void postStatusInfo (final String s);
  void notifyWshift (final double wshift);
}
