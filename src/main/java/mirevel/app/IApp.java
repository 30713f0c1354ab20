/*
 * Empty type; AppEngine registers one anonymous instance per app name.
 */
package mirevel.app;

public interface IApp {
}
