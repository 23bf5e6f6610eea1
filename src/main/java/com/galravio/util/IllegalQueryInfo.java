package com.galravio.util;

/**
 * 内置数据：推送报警开关、违章查询城市、保险公司电话
 */
public class IllegalQueryInfo {

	// 推送报警开关（旧平台）：id 为 128 位报警掩码中的位号，state 1 开启 0 关闭
	public static final String BYCLALARM = "[{\"id\":0,\"alarmType\":\"紧急报警\",\"state\":\"1\"},{\"id\":1,\"alarmType\":\"超速报警\",\"state\":\"1\"},{\"id\":2,\"alarmType\":\"疲劳驾驶报警\",\"state\":\"1\"},{\"id\":7,\"alarmType\":\"低电压报警\",\"state\":\"1\"},{\"id\":8,\"alarmType\":\"断电报警\",\"state\":\"1\"},{\"id\":20,\"alarmType\":\"区域报警\",\"state\":\"1\"},{\"id\":28,\"alarmType\":\"位移报警\",\"state\":\"1\"},{\"id\":32,\"alarmType\":\"防拆除报警\",\"state\":\"1\"},{\"id\":33,\"alarmType\":\"离线报警\",\"state\":\"1\"}]";

	// 推送报警开关（云平台）：id 1-26 对应报警掩码中的位（倒序），state 1 开启 0 关闭
	public static final String CLOUDALARM = "[{\"id\":1,\"alarmType\":\"超速报警\",\"state\":\"1\"},{\"id\":2,\"alarmType\":\"低电压报警\",\"state\":\"1\"},{\"id\":3,\"alarmType\":\"断电报警\",\"state\":\"1\"},{\"id\":4,\"alarmType\":\"区域报警\",\"state\":\"1\"},{\"id\":5,\"alarmType\":\"防拆除报警\",\"state\":\"1\"},{\"id\":6,\"alarmType\":\"震动报警\",\"state\":\"1\"},{\"id\":7,\"alarmType\":\"位移报警\",\"state\":\"1\"},{\"id\":8,\"alarmType\":\"紧急报警\",\"state\":\"1\"},{\"id\":9,\"alarmType\":\"疲劳驾驶报警\",\"state\":\"1\"},{\"id\":10,\"alarmType\":\"超时停车报警\",\"state\":\"1\"},{\"id\":11,\"alarmType\":\"非法点火报警\",\"state\":\"1\"},{\"id\":12,\"alarmType\":\"非法开门报警\",\"state\":\"1\"},{\"id\":13,\"alarmType\":\"碰撞报警\",\"state\":\"1\"},{\"id\":14,\"alarmType\":\"侧翻报警\",\"state\":\"1\"},{\"id\":15,\"alarmType\":\"离线报警\",\"state\":\"1\"},{\"id\":16,\"alarmType\":\"低电量报警\",\"state\":\"1\"},{\"id\":17,\"alarmType\":\"ACC开报警\",\"state\":\"1\"},{\"id\":18,\"alarmType\":\"ACC关报警\",\"state\":\"1\"},{\"id\":19,\"alarmType\":\"GPS天线断开报警\",\"state\":\"1\"},{\"id\":20,\"alarmType\":\"GPS天线短路报警\",\"state\":\"1\"},{\"id\":21,\"alarmType\":\"油量异常报警\",\"state\":\"1\"},{\"id\":22,\"alarmType\":\"温度异常报警\",\"state\":\"1\"},{\"id\":23,\"alarmType\":\"偏离路线报警\",\"state\":\"1\"},{\"id\":24,\"alarmType\":\"急加速报警\",\"state\":\"1\"},{\"id\":25,\"alarmType\":\"急减速报警\",\"state\":\"1\"},{\"id\":26,\"alarmType\":\"光感报警\",\"state\":\"1\"}]";

	// 支持违章查询的城市
	public static final String QUERY_CITIES = "[{\"city_name\":\"北京\"},{\"city_name\":\"上海\"},{\"city_name\":\"天津\"},{\"city_name\":\"重庆\"},{\"city_name\":\"广州\"},{\"city_name\":\"深圳\"},{\"city_name\":\"东莞\"},{\"city_name\":\"佛山\"},{\"city_name\":\"珠海\"},{\"city_name\":\"中山\"},{\"city_name\":\"惠州\"},{\"city_name\":\"杭州\"},{\"city_name\":\"宁波\"},{\"city_name\":\"温州\"},{\"city_name\":\"南京\"},{\"city_name\":\"苏州\"},{\"city_name\":\"无锡\"},{\"city_name\":\"武汉\"},{\"city_name\":\"成都\"},{\"city_name\":\"西安\"},{\"city_name\":\"长沙\"},{\"city_name\":\"郑州\"},{\"city_name\":\"济南\"},{\"city_name\":\"青岛\"},{\"city_name\":\"福州\"},{\"city_name\":\"厦门\"},{\"city_name\":\"合肥\"},{\"city_name\":\"南昌\"},{\"city_name\":\"昆明\"},{\"city_name\":\"贵阳\"},{\"city_name\":\"南宁\"},{\"city_name\":\"海口\"},{\"city_name\":\"石家庄\"},{\"city_name\":\"太原\"},{\"city_name\":\"沈阳\"},{\"city_name\":\"大连\"},{\"city_name\":\"长春\"},{\"city_name\":\"哈尔滨\"},{\"city_name\":\"呼和浩特\"},{\"city_name\":\"兰州\"},{\"city_name\":\"西宁\"},{\"city_name\":\"银川\"},{\"city_name\":\"乌鲁木齐\"},{\"city_name\":\"拉萨\"}]";

	// 保险公司：A 名称，B 电话
	public static final String INSURANCE_COMPANIES = "[{\"A\":\"中国人保财险\",\"B\":\"95518\"},{\"A\":\"中国平安保险\",\"B\":\"95511\"},{\"A\":\"太平洋保险\",\"B\":\"95500\"},{\"A\":\"中国人寿财险\",\"B\":\"95519\"},{\"A\":\"中华联合保险\",\"B\":\"95585\"},{\"A\":\"大地保险\",\"B\":\"95590\"},{\"A\":\"阳光保险\",\"B\":\"95510\"},{\"A\":\"太平保险\",\"B\":\"95589\"},{\"A\":\"天安保险\",\"B\":\"95505\"},{\"A\":\"永安保险\",\"B\":\"95502\"},{\"A\":\"华安保险\",\"B\":\"95556\"},{\"A\":\"安邦保险\",\"B\":\"95569\"}]";
}
