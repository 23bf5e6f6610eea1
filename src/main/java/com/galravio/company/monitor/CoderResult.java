package com.galravio.company.monitor;

/**
 * 高德逆地理编码结果回传的接口
 */
public interface CoderResult {
	
	/**
	 * 返回逆地理编码得到的地址(address不能为空)
	 * @param address	地址
	 */
	public void address(String address,String totalMiles);
}
