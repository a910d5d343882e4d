// Stand-in for the maker's short name of DbUtils (no registry serves it): the same methods.
package it.tnx.commons;

public class dbu extends DbUtils {
}
