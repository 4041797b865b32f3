// Stand-in for the integration platform's API: the base of the nodes of a type tree.
package emds.mapping.type;

public abstract class BaseContentDef {
}
