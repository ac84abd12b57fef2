/*
 * Declares start, pause and destroy callbacks for lifecycle-managed components.
 */
package SellaNia;

public interface Lifecycle {
	
	void start();
	
	void pause();
	
	void destroy();

}
