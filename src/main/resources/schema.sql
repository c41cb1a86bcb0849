-- 发送包、发送结果、状态报告、回复。id 可重复（同一任务同一号码的失败发送同 id，回复的 id 都是 "0"），所以不设唯一键
CREATE TABLE IF NOT EXISTS sms_send_package (
	task_id BIGINT,
	user_id BIGINT,
	aisle_id BIGINT,
	state INT,
	describe VARCHAR(500),
	content VARCHAR(2000),
	phone_all CLOB,
	phone_num INT,
	params VARCHAR(2000),
	result VARCHAR(2000),
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS sms_send_result (
	id VARCHAR(64),
	task_id VARCHAR(64),
	mobile VARCHAR(32),
	aisle_id BIGINT,
	state INT,
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS sms_send_result_id ON sms_send_result (id);
CREATE TABLE IF NOT EXISTS sms_report (
	id VARCHAR(64),
	mobile VARCHAR(32),
	state VARCHAR(64),
	state_code INT,
	receive_date VARCHAR(32),
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS sms_reply (
	id VARCHAR(64),
	mobile VARCHAR(32),
	content VARCHAR(2000),
	aisle_code VARCHAR(64),
	aisle_id BIGINT,
	aisle_class VARCHAR(200),
	created TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
