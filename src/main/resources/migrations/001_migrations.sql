CREATE TABLE IF NOT EXISTS settings (
    key TEXT PRIMARY KEY,
    value TEXT,
    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS movements (
    id TEXT PRIMARY KEY,
    parent_id TEXT,
    title TEXT NOT NULL,
    composer TEXT,
    movement_name TEXT,
    movement_order INTEGER DEFAULT 1,
    duration INTEGER DEFAULT 0,
    stage TEXT DEFAULT 'candidate',
    category INTEGER DEFAULT 1,
    next_review TEXT,
    notes TEXT,
    ef REAL DEFAULT 2.5,
    repetitions INTEGER DEFAULT 0,
    interval_days INTEGER DEFAULT 1,
    last_practiced TEXT,
    last_rating INTEGER DEFAULT 0,
    stability REAL DEFAULT 1.0,
    difficulty REAL DEFAULT 0.3,
    retrievability_target REAL DEFAULT 0.9,
    minutes_total INTEGER DEFAULT 0,
    practice_ewma REAL DEFAULT 0,
    last_practice_update TEXT,
    memory_retention INTEGER DEFAULT 0,
    tempo_flow INTEGER DEFAULT 0,
    flow_level REAL DEFAULT 0,
    last_flow_update TEXT,
    ready_for_concert BOOLEAN DEFAULT 0,
    concert_performed BOOLEAN DEFAULT 0,
    concert_date TEXT,
    memorized_date TEXT,
    memorized_timeframe TEXT,
    mastered_date TEXT,
    performance_due TEXT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_reviews (
    id TEXT PRIMARY KEY,
    movement_id TEXT NOT NULL,
    date TEXT NOT NULL,
    minutes INTEGER DEFAULT 0,
    memory_retention INTEGER DEFAULT 0,
    tempo_flow INTEGER DEFAULT 0,
    notes TEXT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS practice_plans (
    id TEXT PRIMARY KEY,
    plan_date TEXT NOT NULL,
    timestamp TEXT,
    total_minutes INTEGER DEFAULT 0,
    available_minutes INTEGER DEFAULT 0,
    source TEXT
);

CREATE TABLE IF NOT EXISTS practice_plan_items (
    plan_id TEXT NOT NULL,
    movement_id TEXT NOT NULL,
    duration INTEGER DEFAULT 0,
    status TEXT DEFAULT 'scheduled',
    display_order INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS concerts (
    id TEXT PRIMARY KEY,
    title TEXT NOT NULL,
    date TEXT,
    venue TEXT,
    notes TEXT,
    reviewed BOOLEAN DEFAULT 0,
    review_date TEXT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS concert_program (
    concert_id TEXT NOT NULL,
    movement_id TEXT NOT NULL,
    order_index INTEGER DEFAULT 0
);

CREATE INDEX IF NOT EXISTS idx_movements_parent ON movements(parent_id);

CREATE INDEX IF NOT EXISTS idx_user_reviews_movement ON user_reviews(movement_id);

CREATE INDEX IF NOT EXISTS idx_user_reviews_date ON user_reviews(date);

CREATE INDEX IF NOT EXISTS idx_plan_items_plan ON practice_plan_items(plan_id)
