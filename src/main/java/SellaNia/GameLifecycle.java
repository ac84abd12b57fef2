/*
 * Declares the start, pause and destroy callbacks GameController implements.
 */
package SellaNia;

public interface GameLifecycle {
    void start3();

    void pause();

    void destroy();
}
