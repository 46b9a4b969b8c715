package com.selvavel.common.context;

import com.selvavel.common.spring.scope.BaseScope;
import com.selvavel.common.spring.scope.ScopeContainer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Bean scope whose container is taken from the current SelvavelContext through the context
 * service.
 */
public class SelvavelContextScope extends BaseScope implements InitializingBean {

	
	private SelvavelContextService contextService;
	
	
	/**
	 * For setter-based wiring. afterPropertiesSet rejects a contextService that was never set.
	 */
	public SelvavelContextScope() {
		super(false);
	}
	
	
	
	/**
	 * Creates the scope instance and associate a {@link SelvavelContextService} as data provider for the context.
	 * 
	 * @param contextService the context service to back the context.
	 */
	public SelvavelContextScope(SelvavelContextService contextService) {
		this();
		this.contextService = contextService;
	}
	
	
	/**
	 * @param contextService the context service to set
	 */
	public void setContextService(SelvavelContextService contextService) {
		this.contextService = contextService;
	}
	

	
	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(contextService, "ContextService cannot be null!");
	}
	
	
	/* (non-Javadoc)
	 * @see com.selvavel.common.spring.scope.BaseScope#getContextId()
	 */
	@Override
	protected String getContextId() {
		// Same name as the SCOPE_CONTAINER attribute read in getScopeContainer.
		return SelvavelContextAttribute.SCOPE_CONTAINER_NAME;
	}

	
	/* (non-Javadoc)
	 * @see com.selvavel.common.spring.scope.BaseScope#getScopeContainer()
	 */
	@Override
	protected ScopeContainer getScopeContainer() {
		// Reads the container bound to the current context, so the result depends on what the
		// context service holds at call time.
		return contextService.get(SelvavelContextAttribute.SCOPE_CONTAINER);
	}
}
