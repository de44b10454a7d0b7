/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.entity;

/**
 * Empty in this stub; the platform's MainEntityType carries the entity's metadata.
 */
public class MainEntityType {
}
