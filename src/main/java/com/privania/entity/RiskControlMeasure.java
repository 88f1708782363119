package com.privania.entity;

import com.framework.entity.pojo.Entity;

/**
 * 风控措施, a row of table riskControlMeasure.
 */
public class RiskControlMeasure extends Entity {
	private long riskControlMeasureId;
	private long projectId;
	private String riskControlMeasureContent;
}
