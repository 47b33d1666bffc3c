-- Test migration: each statement follows a comment
CREATE INDEX IF NOT EXISTS idx_test_after_line_comment ON user_reviews(minutes);
/* a block comment */
CREATE INDEX IF NOT EXISTS idx_test_after_block_comment ON movements(title);
