/*
 * Computes a bounding box around a centre point. From a longitude, latitude and radius in metres
 * read from the data map, it writes the minimum and maximum longitude and latitude into fields
 * named in the configuration. The offsets use a spherical-earth approximation that divides the
 * radius by the earth radius to get an angle in radians.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 转换经纬度工具类<br>
 * 根据中心点经纬度和半径计算经纬度范围<br>
 */
@Component
public class LatLonUtilAction extends AbstractAction {
	// 地球半径(米)
	private static final double EARTH_RADIUS = 6378137;
	private String minLngField;
	private String maxLngField;
	private String minLatField;
	private String maxLatField;

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = context.getDataMap();
		String strLongitudeField = confMap.getElementValue("longitudeField");
		if (!StringUtils.hasText(strLongitudeField)) {
			throw new ActionException("数据域【longitudeField】为null");
		}
		// Values are looked up indirectly: confMap holds the field name, and dataMap holds the
		// number as text.
		String longitudeValue = dataMap.getElementValue(strLongitudeField);

		String strLatitudeField = confMap.getElementValue("latitudeField");
		if (!StringUtils.hasText(strLatitudeField)) {
			throw new ActionException("数据域【latitudeField】为null");
		}
		String latitudeValue = dataMap.getElementValue(strLatitudeField);

		String strRaidusMileField = confMap.getElementValue("raidusMileField");
		if (!StringUtils.hasText(strRaidusMileField)) {
			throw new ActionException("数据域【raidusMileField】为null");
		}
		String raidusMileValue = dataMap.getElementValue(strRaidusMileField);

		// 参数均为数值类型
		Double longitude = Double.parseDouble(longitudeValue);
		Double latitude = Double.parseDouble(latitudeValue);
		// parseDouble throws NumberFormatException on non-numeric text and NullPointerException on
		// null, and neither is caught here.
		Double raidusMile = Double.parseDouble(raidusMileValue);

		/** 经度---极限坐标 */
		// 计算经度弧度,从弧度转换为角度
		Double radiusLng = raidusMile / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude)));
		radiusLng = Math.toDegrees(radiusLng);

		// Math.abs keeps min below max even when the radius or the cosine is negative.
		Double minLng = longitude - Math.abs(radiusLng);
		Double maxLng = longitude + Math.abs(radiusLng);

		/** 纬度---极限坐标 */
		Double radiusLat = raidusMile / EARTH_RADIUS;
		// Latitude needs no cosine correction: 1000 m gives 1000/6378137 ≈ 0.000157 rad ≈ 0.00898
		// degrees.
		radiusLat = Math.toDegrees(radiusLat);

		Double minLat = latitude - Math.abs(radiusLat);
		Double maxLat = latitude + Math.abs(radiusLat);

		String strMinLngField = confMap.getElementValue("minLngField");
		String strMaxLngField = confMap.getElementValue("maxLngField");
		String strMinLatField = confMap.getElementValue("minLatField");
		String strMaxLatField = confMap.getElementValue("maxLatField");

		// String.valueOf writes the full double precision with no rounding.
		dataMap.setElementValue(strMinLngField, String.valueOf(minLng));
		dataMap.setElementValue(strMaxLngField, String.valueOf(maxLng));
		dataMap.setElementValue(strMinLatField, String.valueOf(minLat));
		dataMap.setElementValue(strMaxLatField, String.valueOf(maxLat));

		return 0;
	}

}
