// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.service.api;

public interface Service {
	void execute();
}
