// Stand-in for the maker's callback type (no registry serves it): a task that takes arguments.
package it.tnx.commons;

public interface RunnableWithArgs {

    void run(Object... args);
}
