// Stand-in for a remote (Dubbo) flow provider: the remote system's business logic, run in this JVM.
package backend.dubbo;

import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.service.FlowService;

/**
 * A remote flow service whose business logic is a flow file's BusinessLogic: a bean named by the
 * remote logic id stands for the remote provider.
 */
public class LocalFlowService implements FlowService {

	private BusinessLogic businessLogic;

	public BusinessLogic getBusinessLogic() {
		return businessLogic;
	}

	public void setBusinessLogic(BusinessLogic businessLogic) {
		this.businessLogic = businessLogic;
	}
}
